// Stand-in for the game server API (org.bukkit): a disabled plug-in tried to use the server.
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public IllegalPluginAccessException() {
    }

    public IllegalPluginAccessException(String msg) {
        super(msg);
    }
}
