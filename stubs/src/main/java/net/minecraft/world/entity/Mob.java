// Stand-in for the game's server classes (net.minecraft.world.entity): a mob with AI.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/**
 * Only the no-AI flag is kept here; unlike the game, no AI goals or pathfinding run.
 */
public abstract class Mob extends LivingEntity {
    protected static final int DATA_MOB_FLAGS_ID = 15;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        entityData.define(DATA_MOB_FLAGS_ID, (byte) 0);
    }

    public boolean isNoAi() {
        return ((Byte) entityData.get(DATA_MOB_FLAGS_ID) & 1) != 0;
    }

    public void setNoAi(boolean noAi) {
        byte b = (Byte) entityData.get(DATA_MOB_FLAGS_ID);
        entityData.set(DATA_MOB_FLAGS_ID, (byte) (noAi ? b | 1 : b & -2));
    }
}
