package com.Quarilor.CMI.events;

import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Modules.Warnings.CMIPlayerWarning;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before a warning is given to a player; cancelling stops it. Listeners may change the
 * warning (its reason or category) before it is stored.
 */
public class CMIPlayerWarnEvent extends Event implements Cancellable {

    private static final HandlerList handlers = new HandlerList();
    private final CMIUser user;
    private final CMIPlayerWarning warning;
    private boolean cancelled = false;

    public CMIPlayerWarnEvent(CMIUser user, CMIPlayerWarning warning) {
	this.user = user;
	this.warning = warning;
    }

    public CMIUser getUser() {
	return user;
    }

    public CMIPlayerWarning getWarning() {
	return warning;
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
