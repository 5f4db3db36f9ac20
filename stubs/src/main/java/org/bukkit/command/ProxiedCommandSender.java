// Stand-in for the game server API (org.bukkit): a sender running a command as someone else (/execute).
package org.bukkit.command;

public interface ProxiedCommandSender extends CommandSender {
    /** Who started the command. */
    CommandSender getCaller();

    /** Who the command runs as. */
    CommandSender getCallee();
}
