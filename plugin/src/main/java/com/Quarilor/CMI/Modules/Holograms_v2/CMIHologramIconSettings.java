/*
 * Holds how a hologram icon is placed and drawn: a scale, a direction vector whose X and Y double
 * as pitch and yaw, an offset and an optional billboard mode. Setters return the same instance so
 * calls can be chained. serialize and deserialize convert these to and from a string-valued map
 * keyed Scale, Dir, Offset and Bill, writing only values that differ from the defaults.
 */
package com.Quarilor.CMI.Modules.Holograms_v2;

import com.Quarilor.CMI.Modules.Display.CMIBillboard;

import java.util.HashMap;
import java.util.Map;

import net.Quarilor.CMILib.Container.CMIVector3D;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CMIHologramIconSettings {

    @Deprecated
    private double iconSpacing = 0.5;

    /**
     * Each instance starts with its own vectors; the double form of setScale, setPitch and setYaw
     * write into the held vector in place, so after a vector setter they also change the object
     * the caller passed in.
     */
    private CMIVector3D scale = new CMIVector3D(1, 1, 1);
    private CMIVector3D direction = new CMIVector3D(0, 0, 0);
    private CMIVector3D offset = new CMIVector3D(0, 0, 0);
    /**
     * Null means no billboard mode is set, and serialize then leaves out the Bill key.
     */
    private CMIBillboard billboard = null;

    public CMIBillboard getBillboard() {
	return billboard;
    }

    public CMIHologramIconSettings setBillboard(CMIBillboard billboard) {
	this.billboard = billboard;
	return this;
    }

    public CMIVector3D getOffset() {
	return offset;
    }

    public CMIHologramIconSettings setOffset(CMIVector3D offset) {
	this.offset = offset;
	return this;
    }

    public CMIVector3D getScale() {
	return scale;
    }

    public CMIVector3D getDirection() {
	return direction;
    }

    public CMIHologramIconSettings setDirection(CMIVector3D direction) {
	this.direction = direction;
	return this;
    }

    public CMIHologramIconSettings setScale(double scale) {
	this.scale.setX(scale);
	this.scale.setY(scale);
	this.scale.setZ(scale);
	return this;
    }

    public CMIHologramIconSettings setScale(CMIVector3D scale) {
	this.scale = scale;
	return this;
    }

    /**
     * Pitch is stored as the direction's X, and the cast truncates toward zero, e.g. 12.9 gives
     * 12.
     */
    public int getPitch() {
	return (int) direction.getX();
    }

    public CMIHologramIconSettings setPitch(int pitch) {
	this.direction.setX(pitch);
	return this;
    }

    public int getIconYaw() {
	return (int) direction.getY();
    }

    public CMIHologramIconSettings setYaw(int yaw) {
	this.direction.setY(yaw);
	return this;
    }

    /**
     * Spacing is not written by serialize or read by deserialize, so it returns to 0.5 after a
     * round trip.
     */
    public double getSpacing() {
	return iconSpacing;
    }

    public void setSpacing(double iconSpacing) {
	this.iconSpacing = iconSpacing;
    }

    @Nullable
    public Map<String, Object> serialize() {
	Map<String, Object> root = new HashMap<String, Object>();

	if (getScale().getX() != 1 || getScale().getY() != 1 || getScale().getZ() != 1) {
	    root.put("Scale", getScale().toString());
	}

	if (getDirection().getX() != 0 || getDirection().getY() != 0 || getDirection().getZ() != 0) {
	    root.put("Dir", getDirection().toString());
	}

	if (getOffset().getX() != 0 || getOffset().getY() != 0 || getOffset().getZ() != 0) {
	    root.put("Offset", getOffset().toString());
	}

	if (getBillboard() != null) {
	    root.put("Bill", getBillboard().toString());
	}

	// Returns null rather than an empty map when every setting is at its default (scale 1,1,1,
	// zero direction and offset, no billboard), so callers must handle null.
	return root.isEmpty() ? null : root;
    }

    @NotNull
    public static CMIHologramIconSettings deserialize(Map<String, Object> root) {
	CMIHologramIconSettings settings = new CMIHologramIconSettings();

	if (root.containsKey("Scale")) {
	    settings.setScale(CMIVector3D.fromString((String) root.get("Scale")));
	}
	if (root.containsKey("Dir")) {
	    settings.setDirection(CMIVector3D.fromString((String) root.get("Dir")));
	}
	if (root.containsKey("Offset")) {
	    settings.setOffset(CMIVector3D.fromString((String) root.get("Offset")));
	}
	if (root.containsKey("Bill")) {
	    settings.setBillboard(CMIBillboard.getByName((String) root.get("Bill")));
	}

	return settings;
    }
}
