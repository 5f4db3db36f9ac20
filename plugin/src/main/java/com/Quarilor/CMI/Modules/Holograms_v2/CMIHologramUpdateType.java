/*
 * Names the kinds of change merged per player and passed to updateCycle.
 */
package com.Quarilor.CMI.Modules.Holograms_v2;

public enum CMIHologramUpdateType {
    Location, Text, Billboard, Show, Hide, InstantHide, Icon, ShowIcon, HideIcon, Hover, PageChange,
    ;
}
