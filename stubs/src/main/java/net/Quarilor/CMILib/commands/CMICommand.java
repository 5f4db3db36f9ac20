// Replacement of the maker's library: runs a command line on behalf of a sender.
package net.Quarilor.CMILib.commands;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

import net.Quarilor.CMILib.Container.CommandType;

/**
 * Runs command lines on behalf of a sender, as if the sender had typed them.
 */
public class CMICommand {

    /**
     * Runs the command line (a leading slash is dropped) as the sender; false when no command of
     * that name exists or it failed.
     *
     * @param type where the command comes from; such commands are not echoed as typed by the sender
     */
    public static boolean performCommand(CommandSender sender, String command, CommandType type) {
	if (sender == null || command == null)
	    return false;
	String line = command.startsWith("/") ? command.substring(1) : command;
	try {
	    return Bukkit.dispatchCommand(sender, line);
	} catch (Throwable e) {
	    Bukkit.getLogger().warning("Command " + line + " failed: " + e);
	    return false;
	}
    }
}
