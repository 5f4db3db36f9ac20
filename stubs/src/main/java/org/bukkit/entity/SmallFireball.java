// Stand-in for the game server API (org.bukkit.entity): small fireball.
package org.bukkit.entity;

public interface SmallFireball extends SizedFireball {
}
