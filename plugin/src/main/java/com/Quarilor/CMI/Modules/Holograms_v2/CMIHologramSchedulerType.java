/*
 * Five constants naming hologram scheduler types; there are no fields or methods.
 */
package com.Quarilor.CMI.Modules.Holograms_v2;

public enum CMIHologramSchedulerType {
    Base, Hover, PageChange, LineOfSight, AutoRotate
}
