// Stand-in for the game server API (org.bukkit.entity): a tropical fish.
package org.bukkit.entity;

public interface TropicalFish extends WaterMob {
}
