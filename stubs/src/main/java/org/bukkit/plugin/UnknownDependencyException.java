// Stand-in for the game server API (org.bukkit): a plug-in depends on one that is not there.
package org.bukkit.plugin;

public class UnknownDependencyException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public UnknownDependencyException(String message) {
        super(message);
    }
}
