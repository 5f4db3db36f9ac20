// Stand-in for the game server API (org.bukkit.entity): a dolphin.
package org.bukkit.entity;

public interface Dolphin extends WaterMob {
}
