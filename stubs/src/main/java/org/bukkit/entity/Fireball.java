// Stand-in for the game server API (org.bukkit.entity): fireball.
package org.bukkit.entity;

public interface Fireball extends Projectile {
}
