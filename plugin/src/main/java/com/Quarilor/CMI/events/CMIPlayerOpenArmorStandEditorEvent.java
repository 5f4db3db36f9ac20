/*
 * Gives listeners the player and the armor stand as fixed values, with a writable cancel flag as
 * its only mutable state. The single static handler list is returned by both getHandlers and
 * getHandlerList, as Bukkit's event system requires.
 */
package com.Quarilor.CMI.events;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before the armor stand editor opens for a player; cancelling keeps it closed.
 */
public class CMIPlayerOpenArmorStandEditorEvent extends Event implements Cancellable {

    private static final HandlerList handlers = new HandlerList();
    private final Player player;
    private final ArmorStand armorStand;
    /**
     * Begins false; setCancelled overwrites it, so when several listeners run, the last call
     * decides.
     */
    private boolean cancelled = false;

    public CMIPlayerOpenArmorStandEditorEvent(Player player, ArmorStand armorStand) {
	this.player = player;
	this.armorStand = armorStand;
    }

    public Player getPlayer() {
	return player;
    }

    public ArmorStand getArmorStand() {
	return armorStand;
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
