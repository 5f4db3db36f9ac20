// Stand-in for the game server API (org.bukkit.entity): a breeze.
package org.bukkit.entity;

public interface Breeze extends Monster {
}
