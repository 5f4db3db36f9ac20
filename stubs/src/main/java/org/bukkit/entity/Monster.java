// Stand-in for the game server API (org.bukkit.entity): a hostile mob.
package org.bukkit.entity;

public interface Monster extends Creature {
}
