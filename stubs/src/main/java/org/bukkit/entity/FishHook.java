// Stand-in for the game server API (org.bukkit.entity): fish hook.
package org.bukkit.entity;

public interface FishHook extends Projectile {
}
