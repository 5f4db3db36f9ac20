package com.Quarilor.CMI.Modules.Teleportations;

import org.bukkit.Location;

/**
 * A block column inside its chunk: the X and Z from 0 to 15 a chunk snapshot is read with.
 */
public class PositionRelativeData {

    private final int localX;
    private final int localZ;

    public PositionRelativeData(Location loc) {
        this.localX = loc.getBlockX() & 15;
        this.localZ = loc.getBlockZ() & 15;
    }

    public int getLocalX() {
        return localX;
    }

    public int getLocalZ() {
        return localZ;
    }
}
