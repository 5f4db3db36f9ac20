// Stand-in for the game server API (org.bukkit.entity): an allay.
package org.bukkit.entity;

public interface Allay extends Creature {
}
