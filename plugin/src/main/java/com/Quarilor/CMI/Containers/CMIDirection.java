package com.Quarilor.CMI.Containers;

import com.Quarilor.CMI.CMI;

import org.bukkit.Location;

/**
 * The eight compass directions, with their names from the locale (info.direction.[name]).
 */
public enum CMIDirection {
    North("North"), NorthEast("North East"), East("East"), SouthEast("South East"), South("South"), SouthWest("South West"), West("West"),
    NorthWest("North West");

    private final String defaultName;

    CMIDirection(String defaultName) {
	this.defaultName = defaultName;
    }

    public String getTranslatedName() {
	String key = "info.direction." + name();
	try {
	    if (CMI.getInstance().getLM().containsKey(key))
		return CMI.getInstance().getLM().getMessage(key);
	} catch (Throwable e) {
	}
	return defaultName;
    }

    /**
     * The name shown to players.
     */
    public String getName() {
	return getTranslatedName();
    }

    /**
     * The direction a player or entity with this yaw faces (yaw 0 looks south, 90 west).
     */
    public static CMIDirection getFromYaw(float yaw) {
	double compass = ((yaw + 180D) % 360D + 360D) % 360D;
	return values()[(int) Math.round(compass / 45D) % 8];
    }

    /**
     * The direction 90 degrees clockwise (seen from above): North gives East.
     */
    public CMIDirection rotate90ClockWise() {
	return values()[(ordinal() + 2) % 8];
    }

    /**
     * The direction 90 degrees counter-clockwise (seen from above): North gives West.
     */
    public CMIDirection rotate90CounterClockWise() {
	return values()[(ordinal() + 6) % 8];
    }

    /**
     * One block step in this direction along x: east is +1, west -1.
     */
    public int getX() {
	return name().contains("East") ? 1 : name().contains("West") ? -1 : 0;
    }

    /**
     * One block step in this direction along z: south is +1, north -1.
     */
    public int getZ() {
	return name().startsWith("South") ? 1 : name().startsWith("North") ? -1 : 0;
    }

    @Override
    public String toString() {
	return getTranslatedName();
    }

    /**
     * The direction in which target lies, seen from origin (north is towards negative z).
     */
    public static CMIDirection getFromLocations(Location target, Location origin) {
	double dx = target.getX() - origin.getX();
	double dz = target.getZ() - origin.getZ();
	if (dx == 0 && dz == 0)
	    return North;
	// Compass angle: 0 north, 90 east, 180 south, 270 west
	double angle = Math.toDegrees(Math.atan2(dx, -dz));
	if (angle < 0)
	    angle += 360;
	int index = (int) Math.round(angle / 45D) % 8;
	return values()[index];
    }
}
