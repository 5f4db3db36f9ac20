package com.Quarilor.CMI.Modules.Holograms.Animations;

import org.bukkit.Color;

/** Helpers for hologram animations. */
public class CMIHologramAnimation {

    /** The color with its alpha set to the given value (0-255). */
    public static Color applyAlpha(Color color, int alpha) {
        return color.setAlpha(Math.max(0, Math.min(255, alpha)));
    }
}
