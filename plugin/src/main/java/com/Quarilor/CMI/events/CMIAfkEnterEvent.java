package com.Quarilor.CMI.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before a player goes afk; cancelling keeps the player active.
 */
public class CMIAfkEnterEvent extends Event implements Cancellable {

    /**
     * How the afk mode came: by the player's own command or by being idle.
     */
    public enum AfkType {
	manual, auto;
    }

    private static final HandlerList handlers = new HandlerList();
    private final Player player;
    private final AfkType type;
    private boolean cancelled = false;

    public CMIAfkEnterEvent(Player player, AfkType type) {
	this.player = player;
	this.type = type;
    }

    public Player getPlayer() {
	return player;
    }

    public AfkType getType() {
	return type;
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
