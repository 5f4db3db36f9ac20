// Stand-in for the game server API (org.bukkit.entity): a zombie villager.
package org.bukkit.entity;

public interface ZombieVillager extends Zombie {
}
