/*
 * Toggles the sign-spy flag of the sender or of a named player and reports the new state to the
 * sender. Arguments are scanned in order: "-s" turns on silent mode only for senders with the
 * silent permission, and any other argument becomes the target name, with the last one winning.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import org.bukkit.command.CommandSender;

public class signspy implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {

	c.get("text", "&5Sign&2Spy&7[&8[senderDisplayName]&7]&7: &f[text]");
	c.get("toggled", "&eSign spy toggled to &6[state] &estate");
    }

    @Override
    @CAnnotation(priority = 48, info = "&eToggle sign spy", args = "(playerName)", tab = "playername", explanation = {
	    "cmi.command.signspy.hide - Hides created signs from signspy" }, regVar = { 0, 1 }, consoleVar = 1)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	boolean silent = false;
	String p = null;
	for (String arg : args) {
	    switch (arg.toLowerCase()) {
	    case "-s":
		// Without the permission, "-s" is dropped rather than taken as a player name.
		if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
		    silent = true;
		break;
	    default:
		p = arg;
	    }
	}
	CMIUser user = plugin.getUser(sender, p, this);
	// When no user is resolved, the method returns true without toggling anything.
	if (user == null)
	    return true;
	user.setSignSpy(!user.isSignSpy(), true);
	if (!silent) {
	    plugin.info(this, sender, "toggled", "[state]", user.isSignSpy());
	}
	return true;
    }
}
