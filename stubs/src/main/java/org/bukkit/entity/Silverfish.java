// Stand-in for the game server API (org.bukkit.entity): a silverfish.
package org.bukkit.entity;

public interface Silverfish extends Monster {
}
