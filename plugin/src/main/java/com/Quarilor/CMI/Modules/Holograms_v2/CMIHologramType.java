package com.Quarilor.CMI.Modules.Holograms_v2;

/**
 * Types of holograms
 */
public enum CMIHologramType {
    /**
     * Constant names are used as written, so renaming one changes name() and valueOf() results.
     */
    TextDisplay,
    ArmorStand,
    Auto
}
