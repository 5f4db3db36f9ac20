package com.Quarilor.CMI.Modules.Holograms_v2;

import com.Quarilor.CMI.Modules.Display.CMIDisplay;

import net.Quarilor.CMILib.Container.CMIVector3D;

/** An icon line's display for one player, with its offset from the hologram and whether it is shown. */
public class CMIHologramBatchGroup {

    private final CMIDisplay display;
    private final CMIHologramLineBase_v2 line;
    private CMIVector3D offset;
    private boolean enabled = false;

    public CMIHologramBatchGroup(CMIDisplay display, CMIHologramLineIcon_v2 line) {
        this.display = display;
        this.line = line;
        this.offset = line == null ? new CMIVector3D() : line.getOffset();
    }

    /** Null until the display is made. */
    public CMIDisplay getDisplay() {
        return display;
    }

    public CMIHologramLineBase_v2 getLine() {
        return line;
    }

    public CMIVector3D getOffset() {
        return offset;
    }

    public void setOffset(CMIVector3D offset) {
        this.offset = offset;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
