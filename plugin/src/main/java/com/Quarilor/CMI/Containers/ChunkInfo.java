package com.Quarilor.CMI.Containers;

import org.bukkit.World;

/**
 * One chunk by its chunk coordinates (block coordinate / 16), with the world it is in when known.
 */
public class ChunkInfo {
    private final World w;
    private final int x;
    private final int z;

    public ChunkInfo(int x, int z) {
	this(null, x, z);
    }

    public ChunkInfo(World w, int x, int z) {
	this.w = w;
	this.x = x;
	this.z = z;
    }

    public int getX() {
	return x;
    }

    public int getZ() {
	return z;
    }

    public World getW() {
	return w;
    }
}
