// Stand-in for the game server API (org.bukkit.entity): a skeleton horse.
package org.bukkit.entity;

public interface SkeletonHorse extends AbstractHorse {
}
