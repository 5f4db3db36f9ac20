/*
 * Carries the sender and a Player object for the unbanned account, both fixed at construction,
 * with no cancel flag. Bukkit reaches its listeners through the static list that getHandlers and
 * getHandlerList both return.
 */
package com.Quarilor.CMI.events;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired after a player was unbanned.
 */
public class CMIPlayerUnBanEvent extends Event {

    private static final HandlerList handlers = new HandlerList();
    private final CommandSender source;
    private final Player player;

    public CMIPlayerUnBanEvent(CommandSender source, Player player) {
	this.source = source;
	this.player = player;
    }

    public CommandSender getSource() {
	return source;
    }

    public Player getPlayer() {
	return player;
    }

    @Override
    public HandlerList getHandlers() {
	return handlers;
    }

    public static HandlerList getHandlerList() {
	return handlers;
    }
}
