package com.Quarilor.CMI.Containers;

import org.bukkit.block.BlockState;
import org.bukkit.block.ShulkerBox;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Shulker boxes held as items.
 */
public class CMIShulkerBox {

    /**
     * The contents of a shulker box item, or null when the item is no shulker box or carries no
     * contents.
     */
    public static Inventory getShulkerInv(ItemStack item) {
	if (item == null || !item.hasItemMeta())
	    return null;
	ItemMeta meta = item.getItemMeta();
	if (!(meta instanceof BlockStateMeta) || !((BlockStateMeta) meta).hasBlockState())
	    return null;
	BlockState state = ((BlockStateMeta) meta).getBlockState();
	if (!(state instanceof ShulkerBox))
	    return null;
	return ((ShulkerBox) state).getInventory();
    }
}
