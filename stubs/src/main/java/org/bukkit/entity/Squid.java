// Stand-in for the game server API (org.bukkit.entity): a squid.
package org.bukkit.entity;

public interface Squid extends WaterMob {
}
