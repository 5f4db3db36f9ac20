// Stand-in for the game server API (org.bukkit): a remote console (RCON) connection as a command sender.
package org.bukkit.command;

public interface RemoteConsoleCommandSender extends CommandSender {
}
