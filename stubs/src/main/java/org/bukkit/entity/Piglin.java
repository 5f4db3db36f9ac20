// Stand-in for the game server API (org.bukkit.entity): a piglin.
package org.bukkit.entity;

public interface Piglin extends Monster {
}
