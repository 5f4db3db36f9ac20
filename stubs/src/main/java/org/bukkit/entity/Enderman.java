// Stand-in for the game server API (org.bukkit.entity): an enderman.
package org.bukkit.entity;

public interface Enderman extends Monster {
}
