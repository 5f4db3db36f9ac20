package com.Quarilor.CMI.Containers;

/** How a player interacted with something: left or right click. */
public enum CMIInteractType {
    LeftClick, RightClick;
}
