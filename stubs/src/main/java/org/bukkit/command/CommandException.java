// Stand-in for the game server API (org.bukkit): thrown when a command's executor fails.
package org.bukkit.command;

public class CommandException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CommandException() {
    }

    public CommandException(String msg) {
        super(msg);
    }

    public CommandException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
