package com.Quarilor.CMI.Modules.Region;

import org.bukkit.World;

/**
 * The chunks of a square area of a world, gone through one at a time from the center outward,
 * ring by ring: the center, then the 8 chunks around it, then the 16 around those, and so on.
 */
public class WorldInfo {
    private final World world;
    private final CMIRegion center;
    private final int range;
    private long lastChecked = 0;
    /** The ungenerated chunks one call passes over at most, so a far world border can't hang it. */
    private static final int PASS_OVER = 1000;

    /** The area of chunks at most range chunks from the center on x and on z. */
    public WorldInfo(World world, CMIRegion center, int range) {
	this.world = world;
	this.center = center;
	this.range = Math.max(0, range);
    }

    public World getWorld() {
	return world;
    }

    /** Chunks in the area: (2 range + 1) squared. */
    public long getTotalChunks() {
	long side = 2L * range + 1;
	return side * side;
    }

    /** How many chunks have been gone through. */
    public long getLastChecked() {
	return lastChecked;
    }

    public void addLastChecked() {
	lastChecked++;
    }

    public Long getLeftToScan() {
	return Math.max(0L, getTotalChunks() - lastChecked);
    }

    public boolean allChecked() {
	return lastChecked >= getTotalChunks();
    }

    /**
     * The chunk at the current place in the ring order; null once all were gone through. With
     * generatedOnly, chunks the world never generated are passed over (each counted as gone through),
     * PASS_OVER at most in one call: null then too, before all were gone through, with the current
     * place left at an ungenerated chunk.
     */
    public CMIRegion getNextChunkLoc(boolean generatedOnly) {
	int passed = 0;
	while (!allChecked()) {
	    CMIRegion one = at(lastChecked);
	    if (!generatedOnly || world.isChunkGenerated(one.getX(), one.getZ()))
		return one;
	    if (++passed >= PASS_OVER)
		return null;
	    lastChecked++;
	}
	return null;
    }

    /** The chunk at the index of the ring order. */
    private CMIRegion at(long index) {
	if (index == 0)
	    return new CMIRegion(center.getX(), center.getZ());
	// Ring r holds the 8r chunks from index (2r-1)^2 on
	int r = (int) Math.ceil((Math.sqrt(index + 1) - 1) / 2D);
	long side = 2L * r + 1;
	if ((side - 2) * (side - 2) > index)
	    r--;
	else if (side * side <= index)
	    r++;
	long first = (2L * r - 1) * (2L * r - 1);
	int pos = (int) (index - first);
	int edge = 2 * r;
	int x, z;
	// Top edge (z + r) from x - r, right edge (x + r) downward, bottom edge (z - r) backward, left edge (x - r) upward
	if (pos < edge) {
	    x = -r + pos;
	    z = r;
	} else if (pos < 2 * edge) {
	    x = r;
	    z = r - (pos - edge);
	} else if (pos < 3 * edge) {
	    x = r - (pos - 2 * edge);
	    z = -r;
	} else {
	    x = -r;
	    z = -r + (pos - 3 * edge);
	}
	return new CMIRegion(center.getX() + x, center.getZ() + z);
    }
}
