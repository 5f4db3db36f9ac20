package com.Quarilor.CMI.Modules.Display;

/**
 * How the lines of a text display line up.
 */
public enum CMITextAlignment {
    CENTER, LEFT, RIGHT;

    /**
     * The next alignment, after the last one the first.
     */
    public CMITextAlignment next() {
	return values()[(ordinal() + 1) % values().length];
    }

    /**
     * The alignment of that name (case ignored), def for an unknown or missing name.
     */
    /** The server's alignment kind for text displays. */
    public org.bukkit.entity.TextDisplay.TextAlignment getTextAlignment() {
	return org.bukkit.entity.TextDisplay.TextAlignment.valueOf(name());
    }

    public static CMITextAlignment getByName(String name) {
	return getByName(name, null);
    }

    public static CMITextAlignment getByName(String name, CMITextAlignment def) {
	for (CMITextAlignment one : values()) {
	    if (one.name().equalsIgnoreCase(name))
		return one;
	}
	return def;
    }
}
