// Stand-in for the game server API (org.bukkit.entity): a husk.
package org.bukkit.entity;

public interface Husk extends Zombie {
}
