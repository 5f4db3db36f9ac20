// Stand-in for the game server (craftbukkit): an entity as the server's own code sees it (the running server's entities implement it).
package org.bukkit.craftbukkit.entity;

import org.bukkit.entity.Entity;

public interface CraftEntity extends Entity {
    /** The game's object for this entity. */
    net.minecraft.world.entity.Entity getHandle();
}
