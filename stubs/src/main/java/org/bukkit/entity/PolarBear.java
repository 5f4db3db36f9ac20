// Stand-in for the game server API (org.bukkit.entity): a polar bear.
package org.bukkit.entity;

public interface PolarBear extends Animals {
}
