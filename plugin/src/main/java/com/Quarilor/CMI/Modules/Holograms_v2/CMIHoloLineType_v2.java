package com.Quarilor.CMI.Modules.Holograms_v2;

/** Kind of a hologram line: plain text, an icon (item) or an image made of text lines. */
public enum CMIHoloLineType_v2 {
    text, icon, image;
}
