package com.Quarilor.CMI.Modules.Region;

import org.bukkit.Chunk;

/**
 * One chunk of a world by its chunk coordinates.
 */
public class CMIRegion {
    private final int x;
    private final int z;

    public CMIRegion(Chunk chunk) {
	this(chunk.getX(), chunk.getZ());
    }

    public CMIRegion(int x, int z) {
	this.x = x;
	this.z = z;
    }

    public int getX() {
	return x;
    }

    public int getZ() {
	return z;
    }
}
