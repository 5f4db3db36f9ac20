// Stand-in for the game server API (org.bukkit): a message was sent on a channel not registered as outgoing.
package org.bukkit.plugin.messaging;

public class ChannelNotRegisteredException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ChannelNotRegisteredException() {
        this("Attempted to send a plugin message through an unregistered channel.");
    }

    public ChannelNotRegisteredException(String channel) {
        super("Attempted to send a plugin message through the unregistered channel `" + channel + "'.");
    }
}
