// Stand-in for the game server API (org.bukkit.entity): a wither.
package org.bukkit.entity;

public interface Wither extends Monster {
}
