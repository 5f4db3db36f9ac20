// Stand-in for the game's server classes (net.minecraft.world.entity): a living game entity.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/**
 * Unlike the game's, this health is floored at zero but has no maximum cap.
 */
public abstract class LivingEntity extends Entity {
    protected static final int DATA_HEALTH_ID = 9;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        entityData.define(DATA_HEALTH_ID, 1.0F);
    }

    public float getHealth() {
        return (Float) entityData.get(DATA_HEALTH_ID);
    }

    public void setHealth(float health) {
        entityData.set(DATA_HEALTH_ID, Math.max(0, health));
    }
}
