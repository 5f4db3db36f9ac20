// Stand-in for the game server API (org.bukkit): a channel name the server keeps for itself.
package org.bukkit.plugin.messaging;

public class ReservedChannelException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ReservedChannelException(String name) {
        super("Attempted to register for a reserved channel name ('" + name + "')");
    }
}
