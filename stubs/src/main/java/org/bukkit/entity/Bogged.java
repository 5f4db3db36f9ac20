// Stand-in for the game server API (org.bukkit.entity): a bogged skeleton.
package org.bukkit.entity;

public interface Bogged extends Monster {
}
