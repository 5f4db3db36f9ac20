// Stand-in for the game server API (org.bukkit.entity): throwable projectile.
package org.bukkit.entity;

public interface ThrowableProjectile extends Projectile {
}
