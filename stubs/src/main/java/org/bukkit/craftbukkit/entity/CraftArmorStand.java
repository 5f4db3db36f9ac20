// Stand-in for the game server (craftbukkit): an armour stand as the server's own code sees it.
package org.bukkit.craftbukkit.entity;

import org.bukkit.entity.ArmorStand;

public interface CraftArmorStand extends CraftEntity, ArmorStand {
    @Override
    net.minecraft.world.entity.decoration.ArmorStand getHandle();
}
