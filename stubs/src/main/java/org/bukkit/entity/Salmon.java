// Stand-in for the game server API (org.bukkit.entity): a salmon.
package org.bukkit.entity;

public interface Salmon extends WaterMob {
}
