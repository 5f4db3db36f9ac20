// Stand-in for the game server API (org.bukkit.entity): a chicken.
package org.bukkit.entity;

public interface Chicken extends Animals {
}
