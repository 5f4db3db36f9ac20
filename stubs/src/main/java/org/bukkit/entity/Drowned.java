// Stand-in for the game server API (org.bukkit.entity): a drowned.
package org.bukkit.entity;

public interface Drowned extends Zombie {
}
