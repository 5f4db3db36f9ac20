// Stand-in for the game server API (org.bukkit.entity): a stray.
package org.bukkit.entity;

public interface Stray extends Monster {
}
