// Stand-in for the game server API (org.bukkit.entity): an endermite.
package org.bukkit.entity;

public interface Endermite extends Monster {
}
