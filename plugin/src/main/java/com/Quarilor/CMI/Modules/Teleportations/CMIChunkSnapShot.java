package com.Quarilor.CMI.Modules.Teleportations;

import org.bukkit.ChunkSnapshot;
import org.bukkit.World;

/**
 * A chunk snapshot with the world it was taken in, so it can be searched off the main thread.
 */
public class CMIChunkSnapShot {

    private final World world;
    private final ChunkSnapshot snapshot;

    public CMIChunkSnapShot(World world, ChunkSnapshot snapshot) {
        this.world = world;
        this.snapshot = snapshot;
    }

    public World getWorld() {
        return world;
    }

    public ChunkSnapshot getSnapshot() {
        return snapshot;
    }
}
