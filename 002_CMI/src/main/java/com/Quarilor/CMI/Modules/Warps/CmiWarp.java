package com.Quarilor.CMI.Modules.Warps;

import net.Quarilor.CMILib.Container.CMILocation;

/**
 * A named place players can teleport to.
 */
public class CmiWarp {

    private final String name;
    private final CMILocation loc;

    public CmiWarp(String name, CMILocation loc) {
        this.name = name;
        this.loc = loc;
    }

    public String getName() {
        return name;
    }

    public CMILocation getLoc() {
        return loc;
    }
}
