package com.Quarilor.CMI.Modules.BungeeCord;

/**
 * The kind of proxy the server sits behind.
 */
public enum CMIBungeeType {
    BungeeCord, Velocity;

    public static CMIBungeeType getByName(String name) {
	for (CMIBungeeType one : values()) {
	    if (one.name().equalsIgnoreCase(name))
		return one;
	}
	return BungeeCord;
    }
}
