/*
 * Display backends a hologram can use; the armor-stand processor checks for ArmorStand.
 */
package com.Quarilor.CMI.Modules.Holograms;

public enum CMIHologramType {
    TextDisplay,
    ArmorStand,
    Auto;
}
