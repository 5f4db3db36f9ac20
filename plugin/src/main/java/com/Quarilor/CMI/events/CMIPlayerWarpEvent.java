/*
 * Holds the moved player, the command sender and the target warp; player and sender are fixed,
 * while the warp and the cancel flag are writable by listeners. The constructor takes the sender
 * separately, so it can differ from the player being moved. One static handler list serves
 * getHandlers and getHandlerList.
 */
package com.Quarilor.CMI.events;

import com.Quarilor.CMI.Modules.Warps.CmiWarp;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before a player is sent to a warp; cancelling keeps the player where it is, and a listener
 * may swap the warp for another.
 */
public class CMIPlayerWarpEvent extends Event implements Cancellable {

    private static final HandlerList handlers = new HandlerList();
    private final Player player;
    private final CommandSender sender;
    /**
     * Not final so setWarp can replace it; getWarp then returns the replacement.
     */
    private CmiWarp warp;
    private boolean cancelled = false;

    public CMIPlayerWarpEvent(Player player, CmiWarp warp, CommandSender sender) {
	this.player = player;
	this.warp = warp;
	this.sender = sender;
    }

    public Player getPlayer() {
	return player;
    }

    public CommandSender getSender() {
	return sender;
    }

    public CmiWarp getWarp() {
	return warp;
    }

    public void setWarp(CmiWarp warp) {
	this.warp = warp;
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
