/*
 * Sets a player's food level from a command, with an optional -s flag that suppresses the target's
 * notice. perform sorts each argument into the silent flag, an online player name or an integer
 * amount, then resolves the target. It checks the amount against 0 and, unless the hungeroveride
 * setting is on, against 20. It then applies the level, messages the sender and target, and saves
 * the player.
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

public class hunger implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("feedback", "{gcp}You have set {gcs}[hunger]{gcp} hunger for {gcs}[playerDisplayName]{gcp}.");
	c.get("targetfeedback", "{gcp}Your hunger was set to {gcs}[hunger]{gcp} by {gcs}[senderDisplayName]{gcp}.");
    }

    @Override
    @CAnnotation(info = "Set players hunger", args = "[playerName] [amount] (-s)", tab = "playername", regVar = {
	1, 2, 3 }, consoleVar = { 2, 3 }, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	Boolean s = false;
	String player = null;
	int editAmount = -1;

	for (String arg : args) {

	    // -s counts as the silent flag only with the silent permission; without it the argument
	    // falls through and is treated as a player name.
	    if (arg.equalsIgnoreCase("-s") && PermissionsManager.CMIPerm.command_silent.hasPermission(sender)) {
		s = true;
		continue;
	    }

	    if (player == null && CMIUser.getOnlinePlayer(sender, arg, true) != null) {
		player = arg;
		continue;
	    }
	    // A non-numeric argument that matched no online player still overwrites player, so that
	    // name is what getTarget receives.
	    try {
		editAmount = Integer.parseInt(arg);
	    } catch (NumberFormatException e) {
		player = arg;
	    }
	}

	Player p = plugin.getTarget(sender, player, this);

	if (p == null)
	    return null;

	// -1 is the sentinel for no amount given, so an explicit -1 is reported as a missing integer
	// rather than as below zero.
	if (editAmount == -1) {
	    LC.info_UseInteger.sendMessage(sender);
	    return null;
	}

	int amount = 0;
	if (editAmount < amount) {
	    LC.info_NoLessThan.sendMessage(sender, "[amount]", amount);
	    return null;
	}

	int amountMax = 20;
	if (!plugin.getConfigManager().hungeroveride) {
	    if (editAmount > amountMax) {
		LC.info_NoMoreThan.sendMessage(sender, "[amount]", amountMax);
		return null;
	    }
	}

	Snd sd = new Snd().setSender(sender).setTarget(p);

	p.setFoodLevel(editAmount);
	CMILC.info(this, sender, "feedback", sd, "[hunger]", editAmount);
	// The target is not notified when they set their own hunger or when -s was accepted.
	if (!p.getName().equalsIgnoreCase(sender.getName()) && !s)
	    CMILC.info(this, p, "targetfeedback", sd, "[hunger]", editAmount);

	plugin.save(p);

	return true;
    }
}
