// Stand-in for the game server API (org.bukkit.entity): a pufferfish.
package org.bukkit.entity;

public interface PufferFish extends WaterMob {
}
