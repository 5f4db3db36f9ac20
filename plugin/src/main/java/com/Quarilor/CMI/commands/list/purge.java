/*
 * Handles the purge command: a lone "stop" argument clears the purge manager's running flag, and
 * any other argument count starts a purge.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import org.bukkit.command.CommandSender;

public class purge implements Cmd {
    @Override
    public void getExtra(ConfigReader c) {
	c.get("stopped", "Purge stopped.");
    }

    @CAnnotation(priority = 300, info = "&eCleans player data from world folder by inactive days", args = "(stop)", tab = { "stop%%", }, explanation = {}, regVar = 666, consoleVar = {
	0, 1 })
    @Override
    public Boolean perform(CMI plugin, final CommandSender sender, final String[] args) {
	// With exactly one argument, anything other than "stop" only prints usage.
	if (args.length == 1) {
	    if (args[0].equalsIgnoreCase("stop")) {

		plugin.info(this, sender, "stopped");
		plugin.getPurgeManager().running = false;
		return true;
	    } else {
		plugin.getCommandManager().sendUsage(sender, this.getClass().getSimpleName());
		return true;
	    }
	}

	// Reached with zero or two or more arguments.
	plugin.getPurgeManager().initialize();

	return true;
    }

}
