// Stand-in for the game server API (org.bukkit.entity): a golem.
package org.bukkit.entity;

public interface Golem extends Creature {
}
