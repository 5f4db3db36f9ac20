/*
 * Shows or sets a player's air. Arguments are sorted into a silent flag, a player name and an
 * amount. With no amount the current remaining air is shown. Otherwise the amount becomes both the
 * maximum and the remaining air, with feedback to the sender and, unless silenced or
 * self-targeted, to the target.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class air implements Cmd {

    @Override
    public void getExtra(ConfigReader config) {
	config.get("feedback", "{gcp}You have set {gcs}[amount]{gcp} air for {gcs}[playerName]{gcp}.");

	config.get("targetFeedback", "{gcp}Your air was set to {gcs}[amount]{gcp} by {gcs}[senderDisplayName]{gcp}.");

	config.get("current", "{gcp}Current {gcs}[playerDisplayName] {gcp}air: {gcs}[amount]");
    }

    @Override
    @CAnnotation(priority = 110, info = "Set players air", args = "[playerName] [amount] (-s)", tab = "playername", explanation = {
    }, regVar = {
	0, 1, 2, 3
    }, consoleVar = {
	2, 3
    }, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	boolean silent = false;
	// -1 marks that no amount was given, which switches the command to showing the current air.
	int amount = -1;
	String playerName = null;
	// "-s" is always consumed, but it turns on silent mode only for senders with the silent
	// permission.
	for (String one : args) {
	    switch (one.toLowerCase()) {
	    case "-s":
		if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
		    silent = true;
		continue;
	    }
	    // The first token that resolves to a known user becomes the name; any later token that is
	    // not a number is also taken as the name and replaces the earlier one.
	    if (playerName == null) {
		CMIUser user = CMIUser.getUser(one);
		if (user != null) {
		    playerName = user.getName();
		    continue;
		}
	    }
	    try {
		amount = Integer.parseInt(one);
	    } catch (NumberFormatException e) {
		playerName = one;
		continue;
	    }
	}

	Player target = plugin.getTarget(sender, playerName, this);
	if (target == null)
	    return null;
	Snd snd = new Snd().setSender(sender).setTarget(target);

	if (amount == -1) {
	    CMILC.info(this, sender, "current", snd, "[amount]", target.getRemainingAir());
	    return null;
	}

	int minAmount = 0;
	// Negative amounts are refused, so "-5" is rejected here, while an explicit "-1" is caught
	// above and only shows the current value.
	if (amount < minAmount) {
	    LC.info_NoLessThan.sendMessage(sender, "[amount]", minAmount);
	    return null;
	}

	int maxAmount = Integer.MAX_VALUE;
	if (amount > maxAmount) {
	    LC.info_NoMoreThan.sendMessage(sender, "[amount]", maxAmount);
	    return null;
	}

	if (!target.isOnline()) {
	    LC.info_NotOnline.sendMessage(sender);
	    return null;
	}

	CMILC.info(this, sender, "feedback", snd, "[amount]", amount);

	// The target is told only when it is a different player from the sender and silent mode is
	// off.
	if (!target.getName().equalsIgnoreCase(sender.getName()) && !silent)
	    CMILC.info(this, target, "targetFeedback", snd, "[amount]", amount);

	// Setting the maximum as well as the remaining air makes the given amount the new full
	// capacity, not just the current level.
	target.setMaximumAir(amount);
	target.setRemainingAir(amount);

	return true;
    }
}
