/*
 * Carries the sender, the target's UUID and the reason as fixed values, plus a cancel flag that
 * listeners set through setCancelled. getHandlers and getHandlerList share one static list,
 * through which Bukkit dispatches every instance of this event.
 */
package com.Quarilor.CMI.events;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before a player is kicked; cancelling keeps the player on the server.
 */
public class CMIPlayerKickEvent extends Event implements Cancellable {

    private static final HandlerList handlers = new HandlerList();
    private final CommandSender source;
    private final UUID kickedUUID;
    private final String reason;
    /**
     * Starts false; each setCancelled call overwrites it, so when several listeners run, the last
     * one to call it decides the outcome.
     */
    private boolean cancelled = false;

    public CMIPlayerKickEvent(CommandSender source, UUID kickedUUID, String reason) {
	this.source = source;
	this.kickedUUID = kickedUUID;
	this.reason = reason;
    }

    public CommandSender getSource() {
	return source;
    }

    public UUID getKickedUUID() {
	return kickedUUID;
    }

    public String getReason() {
	return reason;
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
