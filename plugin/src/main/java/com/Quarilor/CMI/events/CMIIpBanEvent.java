/*
 * Hands listeners the sender who issued the ban, the address text, the reason and the end time,
 * all fixed at construction. It cannot be cancelled, and one static handler list serves both
 * getHandlers and getHandlerList, as Bukkit expects.
 */
package com.Quarilor.CMI.events;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired after an address was banned.
 */
public class CMIIpBanEvent extends Event {

    private static final HandlerList handlers = new HandlerList();
    private final CommandSender source;
    private final String ip;
    private final String reason;
    /**
     * Boxed, so it may be null; getUntil passes it on unchanged.
     */
    private final Long until;

    public CMIIpBanEvent(CommandSender source, String ip, String reason, Long until) {
	this.source = source;
	this.ip = ip;
	this.reason = reason;
	this.until = until;
    }

    public CommandSender getSource() {
	return source;
    }

    public String getIp() {
	return ip;
    }

    public String getReason() {
	return reason;
    }

    public Long getUntil() {
	return until;
    }

    @Override
    public HandlerList getHandlers() {
	return handlers;
    }

    public static HandlerList getHandlerList() {
	return handlers;
    }
}
