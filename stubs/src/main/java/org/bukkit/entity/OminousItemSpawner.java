// Stand-in for the game server API (org.bukkit.entity): an ominous item spawner.
package org.bukkit.entity;

public interface OminousItemSpawner extends Entity {
}
