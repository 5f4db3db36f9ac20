// Stand-in for the game's server classes (net.minecraft.world.entity.item): an item lying in the world.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private static final int DATA_ITEM = 8;
    /** Pickup delay meaning "never". */
    private static final int INFINITE_PICKUP_DELAY = Short.MAX_VALUE;

    private int pickupDelay;

    /** Made with a small random motion, as when the game drops an item. */
    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(EntityType.ITEM, level);
        entityData.define(DATA_ITEM, ItemStack.EMPTY);
        setPos(x, y, z);
        setYRot((float) (Math.random() * 360.0));
        setDeltaMovement(randomMotion(0.1), 0.2, randomMotion(0.1));
        setItem(item);
    }

    public ItemStack getItem() {
        return (ItemStack) entityData.get(DATA_ITEM);
    }

    public void setItem(ItemStack item) {
        entityData.set(DATA_ITEM, item == null ? ItemStack.EMPTY : item);
    }

    public void setNeverPickUp() {
        pickupDelay = INFINITE_PICKUP_DELAY;
    }

    public void setPickUpDelay(int ticks) {
        pickupDelay = ticks;
    }

    public boolean hasPickUpDelay() {
        return pickupDelay > 0;
    }
}
