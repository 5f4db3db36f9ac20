package com.Quarilor.CMI.Modules.Worlds;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * World facts that differ between game versions.
 */
public class CMIWorld {

    private final World world;

    public CMIWorld(World world) {
        this.world = world;
    }

    /**
     * Whether the location lies inside this world's border (the location's own world when this
     * has none).
     */
    public boolean insideWorldBorder(Location loc) {
        if (loc == null)
            return false;
        World w = world != null ? world : loc.getWorld();
        if (w == null || w.getWorldBorder() == null)
            return true;
        return w.getWorldBorder().isInside(loc);
    }

    /**
     * The lowest block height of the world (below 0 on newer worlds).
     */
    public static int getMinHeight(World world) {
        if (world == null)
            return 0;
        try {
            return world.getMinHeight();
        } catch (Throwable e) {
            return 0;
        }
    }
}
