// Stand-in for the game server API (org.bukkit.entity): a rabbit.
package org.bukkit.entity;

public interface Rabbit extends Animals {
}
