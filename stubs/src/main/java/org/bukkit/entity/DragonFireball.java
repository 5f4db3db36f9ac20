// Stand-in for the game server API (org.bukkit.entity): dragon fireball.
package org.bukkit.entity;

public interface DragonFireball extends Fireball {
}
