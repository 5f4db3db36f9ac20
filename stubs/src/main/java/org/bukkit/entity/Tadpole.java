// Stand-in for the game server API (org.bukkit.entity): a tadpole.
package org.bukkit.entity;

public interface Tadpole extends WaterMob {
}
