/*
 * Runs a command as the sender only when the named player is not online. perform returns early
 * when the first argument is empty or the player is found online. It then joins the remaining
 * arguments with single spaces and dispatches the result through Bukkit.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public class ifoffline implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
    }

    @Override
    @CAnnotation(info = "Perform command only when player is offline", args = "[playerName] (command)", tab = "playername", regVar = {
	-100, -1 }, consoleVar = { -100, -1 })
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	if (args[0].isEmpty())
	    return null;

	if (CMIUser.getOnlinePlayer(args[0]) != null)
	    return null;

	String command = "";
	// Arguments after the name are rejoined with single spaces, so [Steve, say, hi] dispatches
	// "say hi".
	if (args.length > 1) {
	    command = "";
	    for (int i = 1; i < args.length; i++) {
		if (!command.isEmpty())
		    command = command + " ";
		command = command + args[i];
	    }
	}

	Bukkit.dispatchCommand(sender, command);
	return true;
    }
}
