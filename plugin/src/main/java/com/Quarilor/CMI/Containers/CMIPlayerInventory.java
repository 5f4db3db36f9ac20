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

    /** Parts of a player's inventory. */
    public enum CMIInventorySlot {
	Helmet, ChestPlate, Pants, Boots, MainHand, MainInventory
    }

    private final CMIUser user;

    /** The upper inventory of the window the player has open. */
    public static org.bukkit.inventory.Inventory getTopInventory(Player player) {
	return player.getOpenInventory().getTopInventory();
    }

    /** The player's own inventory below the open window. */
    public static org.bukkit.inventory.Inventory getBottomInventory(Player player) {
	return player.getOpenInventory().getBottomInventory();
    }

    public CMIPlayerInventory(CMIUser user) {
	this.user = user;
    }

    /**
     * Takes as many of this item as the stack's amount from the main hand when the hand holds the
     * same kind of item; the hand is emptied when nothing stays.
     */
    public boolean removeItemFromMainHand(ItemStack item) {
	Player player = user.getPlayer(false);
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
     * The stacks (no empty slots) in that part of the inventory: the 36 main slots with the hot
     * bar for MainInventory, the one item otherwise. Empty when the player is offline.
     */
    public java.util.List<ItemStack> getItems(CMIInventorySlot slot) {
	java.util.List<ItemStack> items = new java.util.ArrayList<ItemStack>();
	Player player = user.getPlayer(false);
	if (player == null || slot == null)
	    return items;
	org.bukkit.inventory.PlayerInventory inv = player.getInventory();
	ItemStack[] stacks;
	switch (slot) {
	case Helmet:
	    stacks = new ItemStack[] { inv.getHelmet() };
	    break;
	case ChestPlate:
	    stacks = new ItemStack[] { inv.getChestplate() };
	    break;
	case Pants:
	    stacks = new ItemStack[] { inv.getLeggings() };
	    break;
	case Boots:
	    stacks = new ItemStack[] { inv.getBoots() };
	    break;
	case MainHand:
	    stacks = new ItemStack[] { inv.getItemInMainHand() };
	    break;
	default:
	    stacks = inv.getStorageContents();
	    break;
	}
	for (ItemStack one : stacks)
	    if (one != null && one.getType() != Material.AIR)
		items.add(one);
	return items;
    }

    /**
     * The item in that single slot (the main hand, an armour slot); null for MainInventory or an
     * offline player.
     */
    public ItemStack getItem(CMIInventorySlot slot) {
	java.util.List<ItemStack> items = slot == CMIInventorySlot.MainInventory ? null : getItems(slot);
	return items == null || items.isEmpty() ? null : items.get(0);
    }

    /**
     * Takes the item (as many as its amount) from the player's inventory; gives what could not be
     * taken, all of it for an offline player.
     */
    public java.util.HashMap<Integer, ItemStack> removeItem(ItemStack item) {
	Player player = user.getPlayer(false);
	if (player == null) {
	    java.util.HashMap<Integer, ItemStack> left = new java.util.HashMap<Integer, ItemStack>();
	    left.put(0, item);
	    return left;
	}
	return player.getInventory().removeItem(item);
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
	Player player = user.getPlayer(false);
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
