package com.Quarilor.CMI.Modules.Mirror;

import org.bukkit.util.Vector;

/**
 * The symmetries block mirroring can apply around its center. R: a mirror across the plane facing
 * that axis; 180: a half turn in those axes' plane (a point mirror for XYZ180); M and MR: a mirror
 * across one of the two diagonal planes between two axes; 90 and 90R: a quarter turn around the
 * axis, one way or the other; S: copies spread in a ring around the axis.
 */
public enum CMIMirrorType {
    XR(new Vector(1, 0, 0), "Mirrors across the X plane"),
    YR(new Vector(0, 1, 0), "Mirrors across the Y plane"),
    ZR(new Vector(0, 0, 1), "Mirrors across the Z plane"),
    ZX180(new Vector(1, 0, 1), "Half turn around the Y axis"),
    XY180(new Vector(1, 1, 0), "Half turn around the Z axis"),
    YZ180(new Vector(0, 1, 1), "Half turn around the X axis"),
    XYZ180(new Vector(1, 1, 1), "Mirrors through the center point"),
    XYM(new Vector(1, -1, 0), "Mirrors across the X=Y diagonal"),
    XYMR(new Vector(1, 1, 0), "Mirrors across the X=-Y diagonal"),
    YZM(new Vector(0, 1, -1), "Mirrors across the Y=Z diagonal"),
    YZMR(new Vector(0, 1, 1), "Mirrors across the Y=-Z diagonal"),
    ZXM(new Vector(-1, 0, 1), "Mirrors across the Z=X diagonal"),
    ZXMR(new Vector(1, 0, 1), "Mirrors across the Z=-X diagonal"),
    X90(new Vector(1, 0, 0), "Quarter turn around the X axis"),
    Y90(new Vector(0, 1, 0), "Quarter turn around the Y axis"),
    Z90(new Vector(0, 0, 1), "Quarter turn around the Z axis"),
    X90R(new Vector(-1, 0, 0), "Quarter turn back around the X axis"),
    Y90R(new Vector(0, -1, 0), "Quarter turn back around the Y axis"),
    Z90R(new Vector(0, 0, -1), "Quarter turn back around the Z axis"),
    XS(new Vector(1, 0, 0), "Copies in a ring around the X axis"),
    YS(new Vector(0, 1, 0), "Copies in a ring around the Y axis"),
    ZS(new Vector(0, 0, 1), "Copies in a ring around the Z axis");

    private final Vector vector;
    private final String desc;

    CMIMirrorType(Vector vector, String desc) {
	this.vector = vector;
	this.desc = desc;
    }

    /** The axis or plane normal of the symmetry (a copy). */
    public Vector getVector() {
	return vector.clone();
    }

    public String getDesc() {
	return desc;
    }

    /** Whether the type spreads copies in a ring (has sections). */
    public boolean isSections() {
	return this == XS || this == YS || this == ZS;
    }
}
