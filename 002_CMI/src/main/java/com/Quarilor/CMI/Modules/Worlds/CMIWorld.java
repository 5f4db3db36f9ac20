package com.Quarilor.CMI.Modules.Worlds;

import org.bukkit.World;

/**
 * World facts that differ between game versions.
 */
public class CMIWorld {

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
