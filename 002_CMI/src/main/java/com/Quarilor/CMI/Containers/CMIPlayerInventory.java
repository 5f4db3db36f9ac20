package com.Quarilor.CMI.Containers;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Inventory helpers for one user's online player.
 */
public class CMIPlayerInventory {

    /** What happens to what does not fit into the inventory. */
    public enum CMIFullInventoryAction {
	/** Dropped at the player's feet. */
	Drop
    }

    private final CMIUser user;

    public CMIPlayerInventory(CMIUser user) {
	this.user = user;
    }

    /**
     * Takes as many of this item as the stack's amount from the main hand when the hand holds the
     * same kind of item; the hand is emptied when nothing stays.
     */
    public boolean removeItemFromMainHand(ItemStack item) {
	Player player = user.getPlayer();
	if (player == null || item == null)
	    return false;
	ItemStack hand = player.getInventory().getItemInMainHand();
	if (hand == null || hand.getType() == Material.AIR || hand.getType() != item.getType())
	    return false;
	int left = hand.getAmount() - item.getAmount();
	if (left > 0) {
	    hand.setAmount(left);
	    player.getInventory().setItemInMainHand(hand);
	} else
	    player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
	return true;
    }

    /**
     * Puts the item into the player's inventory; what does not fit is handled as the action says.
     * False when something did not fit (or the player is offline).
     */
    public boolean addItem(ItemStack item, CMIFullInventoryAction action) {
	return addItem(item);
    }

    /**
     * Puts the item into the player's inventory; what does not fit is dropped at the player's
     * feet. False when something had to be dropped (or the player is offline).
     */
    public boolean addItem(ItemStack item) {
	Player player = user.getPlayer();
	if (player == null || item == null || item.getType() == Material.AIR)
	    return false;
	java.util.Map<Integer, ItemStack> left = player.getInventory().addItem(item);
	if (left.isEmpty())
	    return true;
	for (ItemStack one : left.values())
	    player.getWorld().dropItem(player.getLocation(), one);
	return false;
    }
}
