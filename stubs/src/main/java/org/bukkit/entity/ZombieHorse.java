// Stand-in for the game server API (org.bukkit.entity): a zombie horse.
package org.bukkit.entity;

public interface ZombieHorse extends AbstractHorse {
}
