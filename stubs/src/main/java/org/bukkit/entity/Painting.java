// Stand-in for the game server API (org.bukkit.entity): a painting.
package org.bukkit.entity;

public interface Painting extends Hanging {
}
