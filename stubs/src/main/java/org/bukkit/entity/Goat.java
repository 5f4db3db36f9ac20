// Stand-in for the game server API (org.bukkit.entity): a goat.
package org.bukkit.entity;

public interface Goat extends Animals {
}
