// Stand-in for the game server API (org.bukkit.event.player): a player asks for chat completions.
package org.bukkit.event.player;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerChatTabCompleteEvent extends PlayerEvent {
    private static final HandlerList handlers = new HandlerList();
    private final String message;
    private final String lastToken;
    private final Collection<String> completions;

    public PlayerChatTabCompleteEvent(Player who, String message, Collection<String> completions) {
        super(who);
        this.message = message;
        int i = message.lastIndexOf(' ');
        this.lastToken = i < 0 ? message : message.substring(i + 1);
        // A null completions collection is kept in this stub, while Bukkit's constructor rejects
        // it with IllegalArgumentException.
        this.completions = completions;
    }

    public String getChatMessage() {
        return message;
    }

    public String getLastToken() {
        return lastToken;
    }

    /** The suggestions; handlers may add or remove entries. */
    public Collection<String> getTabCompletions() {
        return completions;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
