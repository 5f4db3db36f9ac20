// Stand-in for the game server API (org.bukkit.entity): arrow.
package org.bukkit.entity;

public interface Arrow extends AbstractArrow {
}
