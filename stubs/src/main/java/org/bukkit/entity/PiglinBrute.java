// Stand-in for the game server API (org.bukkit.entity): a piglin brute.
package org.bukkit.entity;

public interface PiglinBrute extends Monster {
}
