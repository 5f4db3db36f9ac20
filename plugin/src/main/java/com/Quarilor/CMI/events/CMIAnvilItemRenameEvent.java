package com.Quarilor.CMI.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Fired before an item gets a new name (in an anvil or by a command); cancelling keeps the old
 * name.
 */
public class CMIAnvilItemRenameEvent extends Event implements Cancellable {

    private static final HandlerList handlers = new HandlerList();
    private final Player player;
    private final ItemStack itemFrom;
    private final ItemStack itemTo;
    private final String newName;
    private boolean cancelled = false;

    /**
     * @param player who renames; null when it is not a player
     */
    public CMIAnvilItemRenameEvent(Player player, ItemStack itemFrom, ItemStack itemTo, String newName) {
	this.player = player;
	this.itemFrom = itemFrom;
	this.itemTo = itemTo;
	this.newName = newName;
    }

    public Player getPlayer() {
	return player;
    }

    public ItemStack getItemFrom() {
	return itemFrom;
    }

    public ItemStack getItemTo() {
	return itemTo;
    }

    public String getNewName() {
	return newName;
    }

    @Override
    public boolean isCancelled() {
	return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
	this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
	return handlers;
    }

    public static HandlerList getHandlerList() {
	return handlers;
    }
}
