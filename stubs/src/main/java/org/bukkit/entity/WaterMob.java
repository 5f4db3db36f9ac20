// Stand-in for the game server API (org.bukkit.entity): a water mob.
package org.bukkit.entity;

public interface WaterMob extends Creature {
}
