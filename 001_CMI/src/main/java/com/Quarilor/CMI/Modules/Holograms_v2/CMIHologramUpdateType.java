/*
 * Kinds of hologram change; the updater merges requested values per player into one EnumSet.
 */
package com.Quarilor.CMI.Modules.Holograms_v2;

public enum CMIHologramUpdateType {
    Location,
    Text,
    Billboard,
    Show,
    InstantShow,
    Hide,
    InstantHide,
    Icon,
    ShowIcon,
    HideIcon,
    Hover,
    PageChange,
    LineOfSight,
    AutoRotate
    ;

}
