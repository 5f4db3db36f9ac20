/*
 * Flags passed in update sets; the armor-stand processor checks Show, InstantShow and Location.
 */
package com.Quarilor.CMI.Modules.Holograms;

public enum CMIHologramUpdateType {

    Location,
    Text,
    Billboard,
    Show,
    InstantShow,
    Hide,
    InstantHide,
    ShadowHide,
    Icon,
    ShowIcon,
    HideIcon,
    Hover,
    PageChange,
    LineOfSight,
    AutoRotate

}
