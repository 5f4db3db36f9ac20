/*
 * Names the kinds of scheduled hologram tasks: base, hover, paging, sight, rotation.
 */
package com.Quarilor.CMI.Modules.Holograms;

public enum CMIHologramSchedulerType {
    Base,
    Hover,
    PageChange,
    LineOfSight,
    AutoRotate,
}
