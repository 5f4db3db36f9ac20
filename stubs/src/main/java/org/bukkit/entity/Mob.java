// Stand-in for the game server API (org.bukkit.entity): a mob with a target and AI.
package org.bukkit.entity;

public interface Mob extends LivingEntity {
    void setTarget(LivingEntity target);

    LivingEntity getTarget();
}
