// Stand-in for the game server API (org.bukkit.entity): a lightning bolt.
package org.bukkit.entity;

public interface LightningStrike extends Entity {
    /** True for a bolt that only shows and does no harm. */
    boolean isEffect();
}
