package com.Quarilor.CMI.Modules.Holograms.Animations;

/** Values a hologram fade animation changes: scale, background alpha and text alpha. */
public enum CMIHologramAnimationType {
    Scale, Background, Text;
}
