// Stand-in for the game server API (org.bukkit.entity): sized fireball.
package org.bukkit.entity;

public interface SizedFireball extends Fireball {
}
