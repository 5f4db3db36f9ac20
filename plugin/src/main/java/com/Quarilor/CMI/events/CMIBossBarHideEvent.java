/*
 * Bukkit event carrying the boss bar info to listeners. All listeners share one cancelled flag, so
 * the last handler to call setCancelled decides its final value.
 */
package com.Quarilor.CMI.events;

import com.Quarilor.CMI.Modules.BossBar.BossBarInfo;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a boss bar message's time is over, before the bar is hidden; cancelling keeps it.
 */
public class CMIBossBarHideEvent extends Event implements Cancellable {

    /**
     * One list shared by every instance. Bukkit reaches it through the static getHandlerList, so
     * both methods must return this same object.
     */
    private static final HandlerList handlers = new HandlerList();
    private final BossBarInfo bossBarInfo;
    private boolean cancelled = false;

    public CMIBossBarHideEvent(BossBarInfo bossBarInfo) {
	this.bossBarInfo = bossBarInfo;
    }

    public BossBarInfo getBossBarInfo() {
	return bossBarInfo;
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
