// Stand-in for the game server API (org.bukkit.entity): large fireball.
package org.bukkit.entity;

public interface LargeFireball extends SizedFireball {
}
