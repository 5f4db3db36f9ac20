package com.Quarilor.CMI.Modules.Holograms_v2;

/** A text piece of a hologram line. */
public class CMIHologramLineStaticText_v2 extends CMIHologramLineBase_v2 {

    public CMIHologramLineStaticText_v2(String line) {
        super(line);
        setType(CMIHoloLineType_v2.text);
    }
}
