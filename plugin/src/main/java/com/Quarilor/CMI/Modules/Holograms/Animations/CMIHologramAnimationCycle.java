package com.Quarilor.CMI.Modules.Holograms.Animations;

/** State reported to a fade animation's listener on each step. */
public enum CMIHologramAnimationCycle {
    Running, Finished, Canceled;
}
