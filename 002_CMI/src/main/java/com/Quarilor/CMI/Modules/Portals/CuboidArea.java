package com.Quarilor.CMI.Modules.Portals;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * A box of blocks between two corners in one world, corners included.
 */
public class CuboidArea {

    private final World world;
    private final int minX, minY, minZ, maxX, maxY, maxZ;

    public CuboidArea(Location one, Location two) {
        this.world = one.getWorld();
        this.minX = Math.min(one.getBlockX(), two.getBlockX());
        this.minY = Math.min(one.getBlockY(), two.getBlockY());
        this.minZ = Math.min(one.getBlockZ(), two.getBlockZ());
        this.maxX = Math.max(one.getBlockX(), two.getBlockX());
        this.maxY = Math.max(one.getBlockY(), two.getBlockY());
        this.maxZ = Math.max(one.getBlockZ(), two.getBlockZ());
    }

    public World getWorld() {
        return world;
    }

    /**
     * The name of the box's world; empty when it has none.
     */
    public String getWorldName() {
        return world == null ? "" : world.getName();
    }

    public Location getLowLoc() {
        return new Location(world, minX, minY, minZ);
    }

    public Location getHighLoc() {
        return new Location(world, maxX, maxY, maxZ);
    }

    /**
     * Whether the location is in the same world and inside the box.
     */
    public boolean containsLoc(Location loc) {
        if (loc == null || loc.getWorld() == null || world == null || !world.getName().equals(loc.getWorld().getName()))
            return false;
        int x = loc.getBlockX(), y = loc.getBlockY(), z = loc.getBlockZ();
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    /**
     * A chunk by its coordinates, usable as a map key.
     */
    public static class ChunkRef {

        private final int x;
        private final int z;

        public ChunkRef(Location loc) {
            this.x = loc.getBlockX() >> 4;
            this.z = loc.getBlockZ() >> 4;
        }

        public int getX() {
            return x;
        }

        public int getZ() {
            return z;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ChunkRef))
                return false;
            ChunkRef other = (ChunkRef) obj;
            return x == other.x && z == other.z;
        }

        @Override
        public int hashCode() {
            return 31 * x + z;
        }
    }
}
