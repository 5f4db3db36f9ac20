// Stand-in for the game server API (org.bukkit.entity): a zombified piglin.
package org.bukkit.entity;

public interface PigZombie extends Zombie {
}
