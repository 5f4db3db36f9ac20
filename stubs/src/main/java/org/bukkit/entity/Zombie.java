// Stand-in for the game server API (org.bukkit.entity): a zombie.
package org.bukkit.entity;

public interface Zombie extends Monster {
}
