// Stand-in for the game server API (org.bukkit.entity): wither skull.
package org.bukkit.entity;

public interface WitherSkull extends Fireball {
}
