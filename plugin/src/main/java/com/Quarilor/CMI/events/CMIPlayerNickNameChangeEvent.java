/*
 * Holds the user and the proposed nickname; the user is fixed, while the nickname and the cancel
 * flag stay writable for listeners. getHandlers and getHandlerList both return the one static list
 * Bukkit uses to dispatch it.
 */
package com.Quarilor.CMI.events;

import com.Quarilor.CMI.Containers.CMIUser;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before a nickname is set. A listener may cancel it or put another nickname in its place.
 */
public class CMIPlayerNickNameChangeEvent extends Event implements Cancellable {

    private static final HandlerList handlers = new HandlerList();
    private final CMIUser user;
    /**
     * Not final: setNickName overwrites it, and getNickName returns whatever value the last
     * listener stored, null included.
     */
    private String nickName;
    private boolean cancelled = false;

    public CMIPlayerNickNameChangeEvent(CMIUser user, String nickName) {
	this.user = user;
	this.nickName = nickName;
    }

    public CMIUser getUser() {
	return user;
    }

    public String getNickName() {
	return nickName;
    }

    public void setNickName(String nickName) {
	this.nickName = nickName;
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
