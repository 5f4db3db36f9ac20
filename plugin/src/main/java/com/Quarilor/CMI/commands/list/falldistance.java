/*
 * Sets a player's fall distance to a number given as an argument. Arguments are sorted into the
 * silent flag, a target name and an amount. Feedback then goes to the sender unless the command is
 * silenced.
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

public class falldistance implements Cmd {

    @Override
    public void getExtra(ConfigReader config) {
	config.get("feedback", "{gcp}You have set fall distance to {gcs}[amount]{gcp} for {gcs}[playerDisplayName]{gcp}.");

    }

    @Override
    @CAnnotation(info = "Set players falldistance", others = true, args = "(playerName) (number) (-s)", tab = { "playername", "-s" }, regVar = {
	0, 1, 2, 3 }, consoleVar = { 1, 2, 3 })
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	boolean silent = false;
	String targetName = null;
	Float amount = null;
	for (String one : args) {
	    switch (one.toLowerCase()) {
	    case "-s":
		// Without the silent permission, -s is dropped rather than being read as a name or a
		// number.
		if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
		    silent = true;
		break;
	    default:
		// The first argument that matches a known user becomes the target, and the rest are parsed
		// as floats. Any that fail to parse overwrite the target name, so "<name> 3.5" sets the
		// target and an amount of 3.5, while a later non-numeric word replaces the target.
		if (targetName == null && plugin.getPlayerManager().getUser(one) != null)
		    targetName = one;
		else {
		    try {
			amount = Float.parseFloat(one);
		    } catch (Throwable e) {
			targetName = one;
		    }
		}
	    }
	}

	Player target = plugin.getTarget(sender, targetName, this);
	if (target == null)
	    return null;

	// The target is resolved before the amount is checked, so a missing number returns false only
	// after a valid target has been found.
	if (amount == null)
	    return false;

	target.setFallDistance(amount);
	Snd snd = new Snd().setSender(sender).setTarget(target);

	// The target is never told; -s only hides the sender's feedback.
	if (!silent)
	    CMILC.info(this, sender, "feedback", "[amount]", amount, snd);
	return true;
    }
}
