// Stand-in for the game server API (org.bukkit.entity): a wither skeleton.
package org.bukkit.entity;

public interface WitherSkeleton extends Monster {
}
