// Stand-in for the game server API (org.bukkit.entity): llama spit.
package org.bukkit.entity;

public interface LlamaSpit extends Projectile {
}
