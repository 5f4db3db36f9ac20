// Stand-in for the game server API (org.bukkit.entity): a bat.
package org.bukkit.entity;

public interface Bat extends Mob {
}
