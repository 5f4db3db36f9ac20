/*
 * Gives listeners the sender and the unbanned address, both fixed at construction and with no
 * cancel flag. getHandlers and getHandlerList return the same static list, which is how Bukkit
 * registers and calls listeners for this class.
 */
package com.Quarilor.CMI.events;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired after an address ban was lifted.
 */
public class CMIIpUnBanEvent extends Event {

    private static final HandlerList handlers = new HandlerList();
    private final CommandSender source;
    private final String ip;

    public CMIIpUnBanEvent(CommandSender source, String ip) {
	this.source = source;
	this.ip = ip;
    }

    public CommandSender getSource() {
	return source;
    }

    public String getIp() {
	return ip;
    }

    @Override
    public HandlerList getHandlers() {
	return handlers;
    }

    public static HandlerList getHandlerList() {
	return handlers;
    }
}
