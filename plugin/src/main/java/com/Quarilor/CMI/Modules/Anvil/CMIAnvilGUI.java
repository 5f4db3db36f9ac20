/*
 * Opening makes an ANVIL inventory owned by the player and registers a fresh inner listener with
 * the server. That listener recognises its window only by comparing the event's inventory with inv
 * by reference, so other anvils are left alone. The listener unregisters itself when the window
 * closes or the player quits. It also unregisters at once if the window never opened. With colour
 * renaming on, the prepared result's display name is rewritten at HIGHEST priority.
 */
package com.Quarilor.CMI.Modules.Anvil;

import com.Quarilor.CMI.CMI;

import net.Quarilor.CMILib.Colors.CMIChatColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A free-standing anvil window for one player, with no anvil block. Clicks in it and its closing
 * are handed to the handler given; with colour renaming, colour codes in a new name are turned into
 * colours.
 */
public class CMIAnvilGUI {

    /** Told of clicks in the anvil window and of its closing. */
    public interface AnvilClickEventHandler {
	void onAnvilClick(AnvilClickEvent event);

	/**
	 * Called only after this window's listener has been unregistered, so no further clicks reach
	 * the handler.
	 */
	void onAnvilClose(InventoryCloseEvent event);
    }

    /** A click on a slot of the anvil window. */
    public static class AnvilClickEvent {
	private final Player player;
	private final int slot;
	/**
	 * May be null for an empty slot, as the click event's current item is passed through
	 * unchanged.
	 */
	private final ItemStack item;

	public AnvilClickEvent(Player player, int slot, ItemStack item) {
	    this.player = player;
	    this.slot = slot;
	    this.item = item;
	}

	public Player getPlayer() {
	    return player;
	}

	/** 0 and 1 the inputs, 2 the result. */
	public int getSlot() {
	    return slot;
	}

	public ItemStack getItem() {
	    return item;
	}
    }

    private final Player player;
    private final AnvilClickEventHandler handler;
    private boolean colorRename = false;
    private Inventory inv;
    private Listener listener;

    public CMIAnvilGUI(Player player, AnvilClickEventHandler handler) {
	this.player = player;
	this.handler = handler;
    }

    public void setColorRename(boolean colorRename) {
	this.colorRename = colorRename;
    }

    public boolean isColorRename() {
	return colorRename;
    }

    /** Opens the anvil window for the player. */
    public void open() {
	inv = Bukkit.createInventory(player, InventoryType.ANVIL);
	listener = new AnvilWindowListener();
	Bukkit.getPluginManager().registerEvents(listener, CMI.getInstance());
	// openInventory returns null when the opening was stopped, for example cancelled by another
	// listener. Then no close event will come to unregister the listener.
	if (player.openInventory(inv) == null)
	    HandlerList.unregisterAll(listener);
    }

    private class AnvilWindowListener implements Listener {

	@EventHandler(priority = EventPriority.NORMAL)
	public void onClick(InventoryClickEvent event) {
	    // Raw slots from 0 to inv.getSize() - 1 belong to the anvil. Clicks in the player's own
	    // inventory and negative raw slots (outside the window) are not passed on. The click
	    // itself is not cancelled here.
	    if (event.getView().getTopInventory() != inv || event.getRawSlot() < 0 || event.getRawSlot() >= inv.getSize())
		return;
	    handler.onAnvilClick(new AnvilClickEvent(player, event.getRawSlot(), event.getCurrentItem()));
	}

	@EventHandler(priority = EventPriority.HIGHEST)
	public void onPrepare(PrepareAnvilEvent event) {
	    // HIGHEST runs after lower-priority handlers have set the result, so their result is the
	    // one recoloured.
	    if (!colorRename || event.getView().getTopInventory() != inv)
		return;
	    ItemStack result = event.getResult();
	    if (result == null || !result.hasItemMeta() || !result.getItemMeta().hasDisplayName())
		return;
	    ItemMeta meta = result.getItemMeta();
	    // For example, a typed name "&cSword" shows as a red Sword.
	    meta.setDisplayName(CMIChatColor.translate(meta.getDisplayName()));
	    // getItemMeta returns a copy, so the edited meta must be set back on the item and the item
	    // set back as the result.
	    result.setItemMeta(meta);
	    event.setResult(result);
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onClose(InventoryCloseEvent event) {
	    if (event.getInventory() != inv)
		return;
	    HandlerList.unregisterAll(this);
	    handler.onAnvilClose(event);
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onQuit(PlayerQuitEvent event) {
	    // Compared by UUID. This unregisters the listener without ever calling onAnvilClose.
	    if (event.getPlayer().getUniqueId().equals(player.getUniqueId()))
		HandlerList.unregisterAll(this);
	}
    }
}
