/*
 * Toggles the command spy flag of a user, either the sender or a named player. The sender is told
 * the new state unless silent mode is requested with -s by a sender holding the silent permission.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import org.bukkit.command.CommandSender;

public class commandspy implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("command", "&5C&2Spy&7[&8[senderDisplayName]&7]&7: &f[command]");
	c.get("toggled", "&eCommand spy toggled to &6[state] &estate");
    }

    @Override
    @CAnnotation(info = "&eToggle command spy",
	explanation = "cmi.command.commandspy.hide - Hides performed commands from commandspy",
	tab = "playername",
	args = "(playerName)",
	priority = 48,
	regVar = { 0, 1 },
	consoleVar = 1)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	boolean silent = false;

	String targetDefault = null;
	// Any argument other than -s becomes the target name, and the last one wins.
	for (String arg : args) {
	    switch (arg.toLowerCase()) {
	    case "-s":
		if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
		    silent = true;
		break;
	    default:
		targetDefault = arg;
		break;
	    }

	}

	CMIUser user = plugin.getUser(sender, targetDefault, this);
	if (user == null)
	    return true;

	user.setCommandSpy(!user.isCommandSpy(), true);

	if (!silent) {
	    // The state is read after the toggle, so the message reports the new value. Silent mode
	    // suppresses this, the command's only confirmation.
	    plugin.info(this, sender, "toggled", "[state]", user.isCommandSpy());
	}
	return true;
    }
}
