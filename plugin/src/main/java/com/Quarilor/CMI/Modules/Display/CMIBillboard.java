package com.Quarilor.CMI.Modules.Display;

import com.Quarilor.CMI.Modules.Holograms_v2.CMIHologramSettings;

import org.bukkit.entity.Display;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * How a display turns to face its viewer: FIXED keeps the hologram's own pitch and yaw (and can be
 * seen from behind, so it may have a back side); VERTICAL turns around the up axis (keeping the
 * hologram's pitch); HORIZONTAL tilts up and down (keeping the hologram's yaw); CENTER turns
 * fully towards the viewer.
 */
public enum CMIBillboard {
    FIXED(Display.Billboard.FIXED, true, true, true),
    VERTICAL(Display.Billboard.VERTICAL, true, false, false),
    HORIZONTAL(Display.Billboard.HORIZONTAL, false, true, false),
    CENTER(Display.Billboard.CENTER, false, false, false);

    private final Display.Billboard billboard;
    private final boolean canPitch;
    private final boolean canYaw;
    private final boolean canHaveBackSide;

    CMIBillboard(Display.Billboard billboard, boolean canPitch, boolean canYaw, boolean canHaveBackSide) {
	this.billboard = billboard;
	this.canPitch = canPitch;
	this.canYaw = canYaw;
	this.canHaveBackSide = canHaveBackSide;
    }

    /** The server's billboard kind for display entities. */
    public Display.Billboard getBillboard() {
	return billboard;
    }

    /** Whether the hologram's own pitch is kept. */
    public boolean isCanPitch() {
	return canPitch;
    }

    /** Whether the hologram's own yaw is kept. */
    public boolean isCanYaw() {
	return canYaw;
    }

    public boolean isCanHaveBackSide() {
	return canHaveBackSide;
    }

    /** The pitch the hologram's plane has for the viewer (degrees). */
    public double getPlanePitch(Player player, CMIHologramSettings settings) {
	if (canPitch)
	    return settings.getPitch();
	return this == HORIZONTAL || this == CENTER ? -player.getLocation().getPitch() : 0D;
    }

    /** The yaw the hologram's plane has for the viewer (degrees). */
    public double getPlaneYaw(Player player, CMIHologramSettings settings) {
	if (canYaw)
	    return settings.getYaw();
	return player.getLocation().getYaw() + 180D;
    }

    /** The direction the hologram's plane faces, seen by the viewer. */
    public Vector getPlaneDirection(Player player, CMIHologramSettings settings) {
	double yaw = Math.toRadians(getPlaneYaw(player, settings));
	double pitch = Math.toRadians(getPlanePitch(player, settings));
	return new Vector(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public static CMIBillboard getByName(String name) {
	return getByName(name, null);
    }

    public static CMIBillboard getByName(String name, CMIBillboard def) {
	for (CMIBillboard one : values()) {
	    if (one.name().equalsIgnoreCase(name))
		return one;
	}
	return def;
    }
}
