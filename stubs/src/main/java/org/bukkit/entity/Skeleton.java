// Stand-in for the game server API (org.bukkit.entity): a skeleton.
package org.bukkit.entity;

public interface Skeleton extends Monster {
    @Deprecated
    SkeletonType getSkeletonType();

    enum SkeletonType {
        NORMAL,
        WITHER,
        STRAY,
        BOGGED
    }
}
