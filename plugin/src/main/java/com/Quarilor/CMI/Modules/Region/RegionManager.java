package com.Quarilor.CMI.Modules.Region;

import com.Quarilor.CMI.CMI;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldBorder;

/**
 * Areas of chunks of a world that chunk jobs (light fix, biome search) go through.
 */
public class RegionManager {

    private final CMI plugin;

    public RegionManager(CMI plugin) {
        this.plugin = plugin;
    }

    /**
     * The chunks at most range chunks from the center chunk; with no range (null), the whole area
     * inside the world border. Null when the center chunk is not loaded yet.
     */
    public WorldInfo getWorldInfoInRange(World world, CMIRegion center, Integer range) {
        if (world == null || center == null || !world.isChunkLoaded(center.getX(), center.getZ()))
            return null;
        if (range == null) {
            WorldBorder border = world.getWorldBorder();
            Location c = border.getCenter();
            double half = border.getSize() / 2D;
            // Chunks from the center chunk to the farthest border edge
            int farX = (int) Math.ceil((Math.abs(c.getX() - center.getX() * 16) + half) / 16D);
            int farZ = (int) Math.ceil((Math.abs(c.getZ() - center.getZ() * 16) + half) / 16D);
            range = Math.max(farX, farZ);
        }
        return new WorldInfo(world, center, range);
    }
}
