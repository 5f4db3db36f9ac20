/*
 * Empties a player's ender chest, saves that player and reports it to the sender. The target is
 * told as well, unless the target is the sender or silent mode is on. The arguments are scanned
 * once: -s turns on silent mode only for senders with the silent permission, and any other
 * argument is taken as the target name.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.Snd;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class clearender implements Cmd {
    @Override
    public void getExtra(ConfigReader c) {
	c.get("feedback", "&eYou have cleared &3[playerDisplayName]&e ender chest (&3[offon]&e).");
	c.get("targetfeedback", "&eYour ender chest was cleared by &3[senderDisplayName]&e.");
    }

    @Override
    @CAnnotation(info = "&eClear players ender chest",
	priority = 125,
	tab = "playerName",
	explanation = {},
	args = "[playerName] (-s)",
	regVar = { 0, 1, 2 },
	consoleVar = { 1, 2 })
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	boolean silent = false;

	String targetDefault = null;
	// When several non-flag arguments are given, the last one becomes the target name.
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

	Player target = plugin.getTarget(sender, targetDefault, this);
	if (target == null)
	    return true;

	Snd send = new Snd().setSender(sender).setTarget(target);

	target.getEnderChest().clear();

	plugin.save(target);
	plugin.info(this, sender, "feedback", send);
	// Names are compared ignoring case, so a player who clears their own chest gets only the
	// feedback line. Silent mode hides only this target message; the sender's feedback is always
	// sent.
	if (!target.getName().equalsIgnoreCase(sender.getName()) && !silent) {
	    plugin.info(this, target, "targetfeedback", send);
	}
	return true;
    }
}
