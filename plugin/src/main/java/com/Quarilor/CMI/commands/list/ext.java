/*
 * Puts out a burning player by zeroing their fire ticks, then saves the player through the plugin.
 * Feedback always goes to the sender, and also to the target unless the command is silenced or
 * self-targeted.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ext implements Cmd {

    @Override
    public void getExtra(ConfigReader config) {
	config.get("feedback", "{gcp}You have extinguished {gcs}[playerDisplayName]{gcp}.");
	config.get("targetfeedback", "{gcp}You have been extinguished by {gcs}[senderDisplayName]{gcp}.");
    }

    @Override
    @CAnnotation(info = "Extinguish a player", priority = 120, others = true, tab = "playername", args = "(playerName) (-s)", explanation = {}, regVar = {
	0, 1, 2 }, consoleVar = { 1, 2 })
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	boolean silent = false;
	String targetName = null;
	for (String one : args) {
	    // -s counts as a flag only for senders with the silent permission; otherwise it falls
	    // through and is taken as a player name.
	    if (one.equalsIgnoreCase("-s") && PermissionsManager.CMIPerm.command_silent.hasPermission(sender)) {
		silent = true;
		continue;
	    }
	    // Each non-flag argument overwrites the previous one, so the last name given wins.
	    targetName = one;
	}

	Player target = plugin.getTarget(sender, targetName, this);
	if (target == null)
	    return null;

	target.setFireTicks(0);
	plugin.save(target);

	Snd snd = new Snd().setSender(sender).setTarget(target);

	// The sender always gets feedback, even in silent mode, because -s only suppresses the
	// target's message.
	CMILC.info(this, sender, "feedback", snd);

	// Names are compared case-insensitively, so a player who extinguishes themself gets only one
	// message.
	if (!target.getName().equalsIgnoreCase(sender.getName()) && !silent)
	    CMILC.info(this, target, "targetfeedback", snd);

	return true;
    }
}
