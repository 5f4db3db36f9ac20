package com.Quarilor.CMI.Modules.Mirror;

/**
 * How a mirrored block's facing is worked out: from which axis planes it crossed, or from the angle
 * around the center.
 */
public enum CMIMIrrorFlipType {
    Axis, Angle;

    public CMIMIrrorFlipType next() {
	return values()[(ordinal() + 1) % values().length];
    }
}
