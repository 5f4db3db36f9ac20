// Stand-in for the game server API (org.bukkit.entity): a pillager.
package org.bukkit.entity;

public interface Pillager extends Monster {
}
