// Stand-in for the game server API (org.bukkit.event.block): a dispenser puts armour on an entity.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class BlockDispenseArmorEvent extends BlockDispenseEvent {
    private static final HandlerList handlers = new HandlerList();
    private final LivingEntity target;

    public BlockDispenseArmorEvent(Block block, ItemStack dispensed, LivingEntity target) {
        super(block, dispensed, new Vector(0, 0, 0));
        this.target = target;
    }

    /** Who gets the armour put on. */
    public LivingEntity getTargetEntity() {
        return target;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
