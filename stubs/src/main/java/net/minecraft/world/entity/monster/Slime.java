// Stand-in for the game's server classes (net.minecraft.world.entity.monster): a slime.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Unlike the game, setSize here changes no maximum health, speed or attack damage, and the box is
 * recomputed on each call.
 */
public class Slime extends Mob {
    private static final int DATA_SIZE_ID = 16;

    public Slime(EntityType<? extends Slime> type, Level level) {
        super(type, level);
        entityData.define(DATA_SIZE_ID, 1);
    }

    /** Size 1 to 127; health follows the size when asked to. */
    public void setSize(int size, boolean heal) {
        int s = Math.max(1, Math.min(127, size));
        entityData.set(DATA_SIZE_ID, s);
        if (heal)
            setHealth(s * s);
    }

    public int getSize() {
        return (Integer) entityData.get(DATA_SIZE_ID);
    }

    @Override
    public AABB getBoundingBox() {
        double w = 0.52 * getSize() / 2.0;
        return new AABB(getX() - w, getY(), getZ() - w, getX() + w, getY() + 0.52 * getSize(), getZ() + w);
    }
}
