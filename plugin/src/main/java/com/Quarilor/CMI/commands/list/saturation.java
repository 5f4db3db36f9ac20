/*
 * Sets a player's saturation to a whole number, 20 by default, and reports it to the sender and,
 * unless silenced or setting their own, to the target.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class saturation implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
	cfg.get("feedback", "{gcp}You have set {gcs}[amount]{gcp} saturation for {gcs}[playerDisplayName]{gcp}.");
	cfg.get("targetfeedback", "{gcp}Your saturation was set to {gcs}[amount]{gcp} by {gcs}[senderDisplayName]{gcp}.");
    }

    @Override
    @CAnnotation(info = "Set players saturation", args = "(playerName) [amount]", tab = "playername", explanation = {}, regVar = { 0, 1, 2, 3 }, consoleVar = { 2, 3 }, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	String targetName = null;
	int amount = -1;
	boolean silent = false;

	// Any integer argument becomes the amount and the last one wins; any other text becomes the
	// target name. "-s" without permission is simply ignored.
	for (String value : args) {
	    if (value.equalsIgnoreCase("-s")) {
		if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
		    silent = true;
	    } else
		try {
		    amount = Integer.parseInt(value);
		} catch (NumberFormatException e) {
		    targetName = value;
		}
	}

	// -1 is the "not given" marker, so an explicit "-1" also becomes 20, while other negatives are
	// rejected below.
	if (amount == -1)
	    amount = 20;

	int min = 0;
	if (amount < min) {
	    LC.info_NoLessThan.sendMessage(sender, "[amount]", min);
	    return null;
	}

	int max = Integer.MAX_VALUE;
	if (amount > max) {
	    LC.info_NoMoreThan.sendMessage(sender, "[amount]", max);
	    return null;
	}

	Player target = plugin.getTarget(sender, targetName, this);
	if (target == null)
	    return null;

	// Both messages are sent before the value is applied.
	Snd playerSnd = new Snd().setSender(sender).setTarget(target);
	CMILC.info(this, sender, "feedback", playerSnd, "[amount]", amount);

	// The sender counts as the target when the names match case-insensitively.
	if (!target.getName().equalsIgnoreCase(sender.getName()) && !silent)
	    CMILC.info(this, target, "targetfeedback", playerSnd, "[amount]", amount);

	// The int is widened to the float saturation takes, then the player is saved.
	target.setSaturation(amount);
	plugin.save(target);
	return true;
    }

}
