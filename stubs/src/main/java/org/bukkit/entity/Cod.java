// Stand-in for the game server API (org.bukkit.entity): a cod.
package org.bukkit.entity;

public interface Cod extends WaterMob {
}
