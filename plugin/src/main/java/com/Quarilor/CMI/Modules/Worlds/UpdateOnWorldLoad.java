package com.Quarilor.CMI.Modules.Worlds;

import org.bukkit.World;

/** Work waiting for a world to load; run once with that world when it does. */
public abstract class UpdateOnWorldLoad {

    public abstract void update(World world);
}
