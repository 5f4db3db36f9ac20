package com.Quarilor.CMI.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired after a player left afk mode.
 */
public class CMIAfkLeaveEvent extends Event {

    private static final HandlerList handlers = new HandlerList();
    private final Player player;
    private final long afkFrom;

    public CMIAfkLeaveEvent(Player player, long afkFrom) {
	this.player = player;
	this.afkFrom = afkFrom;
    }

    public Player getPlayer() {
	return player;
    }

    /**
     * When the afk mode had started, in milliseconds.
     */
    public long getAfkFrom() {
	return afkFrom;
    }

    @Override
    public HandlerList getHandlers() {
	return handlers;
    }

    public static HandlerList getHandlerList() {
	return handlers;
    }
}
