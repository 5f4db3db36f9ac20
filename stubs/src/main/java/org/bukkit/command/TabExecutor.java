// Stand-in for the game server API (org.bukkit): both executor and completer.
package org.bukkit.command;

public interface TabExecutor extends TabCompleter, CommandExecutor {
}
