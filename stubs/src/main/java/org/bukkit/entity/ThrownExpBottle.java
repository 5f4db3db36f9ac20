// Stand-in for the game server API (org.bukkit.entity): thrown exp bottle.
package org.bukkit.entity;

public interface ThrownExpBottle extends ThrowableProjectile {
}
