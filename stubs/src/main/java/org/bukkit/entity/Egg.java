// Stand-in for the game server API (org.bukkit.entity): egg.
package org.bukkit.entity;

public interface Egg extends ThrowableProjectile {
}
