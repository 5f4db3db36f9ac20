// Stand-in for the game server API (org.bukkit.entity): a blaze.
package org.bukkit.entity;

public interface Blaze extends Monster {
}
