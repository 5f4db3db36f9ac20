// Stand-in for the game server API (org.bukkit.entity): the ender dragon.
package org.bukkit.entity;

public interface EnderDragon extends Mob {
}
