// Stand-in for the game server API (org.bukkit.entity): snowball.
package org.bukkit.entity;

public interface Snowball extends ThrowableProjectile {
}
