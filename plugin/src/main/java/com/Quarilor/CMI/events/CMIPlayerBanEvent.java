/*
 * Passes listeners the sender, the banned player's UUID, the reason and the end time, fixed at
 * construction; nothing can be changed or cancelled. The static handler list is shared by
 * getHandlers and getHandlerList as Bukkit requires.
 */
package com.Quarilor.CMI.events;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired after a player was banned.
 */
public class CMIPlayerBanEvent extends Event {

    private static final HandlerList handlers = new HandlerList();
    private final CommandSender source;
    private final UUID bannedUUID;
    private final String reason;
    /**
     * A boxed Long, so null is allowed and returned as is by getUntil.
     */
    private final Long until;

    public CMIPlayerBanEvent(CommandSender source, UUID bannedUUID, String reason, Long until) {
	this.source = source;
	this.bannedUUID = bannedUUID;
	this.reason = reason;
	this.until = until;
    }

    public CommandSender getSource() {
	return source;
    }

    public UUID getBannedUUID() {
	return bannedUUID;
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
