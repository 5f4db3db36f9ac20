package com.Quarilor.CMI.Modules.Portals;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * A box of blocks between two corners in one world, corners included.
 */
public class CuboidArea implements Cloneable {

    private final World world;
    private final int minX, minY, minZ, maxX, maxY, maxZ;

    /** The box between two corners in the world (the corners' own worlds are not read). */
    public CuboidArea(World world, Location one, Location two) {
        this.world = world;
        this.minX = Math.min(one.getBlockX(), two.getBlockX());
        this.minY = Math.min(one.getBlockY(), two.getBlockY());
        this.minZ = Math.min(one.getBlockZ(), two.getBlockZ());
        this.maxX = Math.max(one.getBlockX(), two.getBlockX());
        this.maxY = Math.max(one.getBlockY(), two.getBlockY());
        this.maxZ = Math.max(one.getBlockZ(), two.getBlockZ());
    }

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

    /** The lowest corner block. */
    public Location getLowPoint() {
        return getLowLoc();
    }

    /** The highest corner block. */
    public Location getHighPoint() {
        return getHighLoc();
    }

    /** Whether the box is in a loaded world. */
    public boolean valid() {
        return world != null;
    }

    @Override
    public CuboidArea clone() {
        return new CuboidArea(world, getLowLoc(), getHighLoc());
    }

    /** Whether the two boxes share a block. */
    public boolean collides(CuboidArea other) {
        if (other == null || world == null || other.world == null || !world.getName().equals(other.world.getName()))
            return false;
        return minX <= other.maxX && maxX >= other.minX && minY <= other.maxY && maxY >= other.minY && minZ <= other.maxZ && maxZ >= other.minZ;
    }

    /** The middle of the box. */
    public Location getMiddle() {
        return new Location(world, (minX + maxX + 1) / 2D, (minY + maxY + 1) / 2D, (minZ + maxZ + 1) / 2D);
    }

    /**
     * A free spot just outside the box, next to one of its sides at its lowest level: two blocks
     * of room to stand in over a solid block; null when no side has one.
     */
    public Location getOutsideFreeLoc() {
        if (world == null)
            return null;
        int midX = (minX + maxX) / 2;
        int midZ = (minZ + maxZ) / 2;
        int[][] spots = { { maxX + 1, midZ }, { minX - 1, midZ }, { midX, maxZ + 1 }, { midX, minZ - 1 } };
        for (int[] one : spots) {
            for (int y = minY; y <= maxY + 1; y++) {
                if (world.getBlockAt(one[0], y, one[1]).getType().isSolid() || world.getBlockAt(one[0], y + 1, one[1]).getType().isSolid())
                    continue;
                if (!world.getBlockAt(one[0], y - 1, one[1]).getType().isSolid())
                    continue;
                return new Location(world, one[0] + 0.5, y, one[1] + 0.5);
            }
        }
        return null;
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
