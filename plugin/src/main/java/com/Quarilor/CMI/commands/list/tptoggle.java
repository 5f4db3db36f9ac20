/*
 * Flips whether a user accepts teleportation, targeting the sender or a named player, then reports
 * the new state using one of two configurable messages.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import org.bukkit.command.CommandSender;

public class tptoggle implements Cmd {

    @Override
    public void getExtra(ConfigReader cfgm) {
	// Default texts for the two message keys that perform chooses between after the flip.
	cfgm.get("feedbackNoTp", "&ePrevented teleportation");
	cfgm.get("feedbackTp", "&eAllowed teleportation");
    }

    @Override
    @CAnnotation(priority = 115, info = "&eToggle teleportation access to player", args = "(playerName)", tab = "playername", explanation = {}, regVar = {
	0, 1 }, consoleVar = 1)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	String playerName = null;
	if (args.length > 0)
	    playerName = args[0];

	// A null user ends the command early, still returning true.
	CMIUser user = plugin.getUser(sender, playerName, this);
	if (user == null)
	    return true;

	user.setTeleportToggled(!user.isTeleportToggled(), true);

	Snd s = new Snd().setSender(sender).setTarget(user);

	// Read after the flip, so a newly toggled state sends the "feedbackNoTp" text.
	if (user.isTeleportToggled())
	    plugin.info(this, sender, "feedbackNoTp", s);
	else
	    plugin.info(this, sender, "feedbackTp", s);
	return true;
    }
}
