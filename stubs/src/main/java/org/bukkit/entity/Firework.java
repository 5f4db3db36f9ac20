// Stand-in for the game server API (org.bukkit.entity): firework.
package org.bukkit.entity;

public interface Firework extends Projectile {
}
