/*
 * Toggles social spy on one user, chosen from the arguments, and reports the new state to the
 * sender unless silenced.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import org.bukkit.command.CommandSender;

public class socialspy implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	// These defaults feed plugin.info in perform; "toggled" fills its [state] placeholder.
	c.get("msg", "&2Spy&7[&8[senderDisplayName] &7-> &8[playerDisplayName]&7]&f [message]");
	c.get("toggled", "&eSocial spy toggled to &6[state] &estate");
    }

    @Override
    @CAnnotation(
	priority = 48, 
	info = "&eToggle social spy", 
	args = "(playerName)", 
	tab = { "playername" }, 
	explanation = {},
	regVar = { 0, 1 }, 
	consoleVar = 1
    )
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	boolean silent = false;
	String playerName = null;
	// Each argument other than "-s" overwrites playerName, so the last one wins; "-s" without the
	// silent permission is ignored.
	for (String one : args) {
	    switch (one.toLowerCase()) {
	    case "-s":
		if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
		    silent = true;
		break;
	    default:	
		playerName = one;
		break;
	    }
	}
	
	CMIUser target = plugin.getUser(sender, playerName, this);
	
	// A null target ends the command, still returning true.
	if (target == null)
	    return true;
	
	target.setSpy(!target.isSpy());
	
	// The reported state is read back from the player manager by UUID, not from target.
	if (!silent)
	    plugin.info(this, sender, "toggled", "[state]", plugin.getPlayerManager().isSocialSpy(target.getUuid()));
	
	return true;
    }
}
