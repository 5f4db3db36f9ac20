/*
 * Bukkit event that passes a player's cheque item and its price to listeners. The cheque and price
 * can be changed, unlike the player, so the getters return whatever the last listener set. A later
 * listener's value overwrites an earlier one.
 */
package com.Quarilor.CMI.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Fired when a player writes a cheque, before the money is taken. Listeners may change the cheque
 * item and its price, or cancel it.
 */
public class CMIChequeCreationEvent extends Event implements Cancellable {

    /**
     * Static and shared by every instance, because Bukkit registers handlers through
     * getHandlerList.
     */
    private static final HandlerList handlers = new HandlerList();
    private final Player player;
    private ItemStack cheque;
    /**
     * Stored as a plain double with no check. setPrice accepts any value, including zero or a
     * negative one.
     */
    private double price;
    private boolean cancelled = false;

    public CMIChequeCreationEvent(Player player, ItemStack cheque, double price) {
	this.player = player;
	this.cheque = cheque;
	this.price = price;
    }

    public ItemStack getCheque() {
	return cheque;
    }

    public void setCheque(ItemStack cheque) {
	this.cheque = cheque;
    }

    public double getPrice() {
	return price;
    }

    public void setPrice(double price) {
	this.price = price;
    }

    @Override
    public boolean isCancelled() {
	return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
	cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
	return handlers;
    }

    public static HandlerList getHandlerList() {
	return handlers;
    }
}
