// Stand-in for the game server API (org.bukkit.entity): a zoglin.
package org.bukkit.entity;

public interface Zoglin extends Monster {
}
