// Stand-in for the game server API (org.bukkit.entity): ender pearl.
package org.bukkit.entity;

public interface EnderPearl extends ThrowableProjectile {
}
