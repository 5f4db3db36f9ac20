package com.Quarilor.CMI.Modules.Holograms;

/**
 * What a hologram line shows: plain text, a floating item icon, or an item held still on an
 * invisible stand.
 */
public enum CMIHoloLineType {
    plainText, icon, staticIcon
}
