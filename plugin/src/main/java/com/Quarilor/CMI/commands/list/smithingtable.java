/*
 * Opens a smithing table for the sender or for a named player, only on Paper servers not below
 * Version.v1_14_R1. The arguments give an optional player and a silent flag. Messages go to the
 * sender and, when it is a different player, to the target before the table is opened through the
 * reflection manager.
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
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class smithingtable implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("feedback", "{gcp}You have opened smithing table for {gcs}[playerDisplayName]{gcp}.");
	c.get("targetfeedback", "{gcs}[senderDisplayName]{gcp} opened smithing table for you.");
    }

    @Override
    @CAnnotation(info = "Open smithing table", args = "(playerName)", tab = {
	    "playername", "%%-s" }, regVar = { 0, 1, 2 }, consoleVar = { 1, 2 }, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	if (!Version.isPaper() || Version.isCurrentLower(Version.v1_14_R1)) {
	    LC.info_versionNotSupported.sendMessage(sender);
	    return null;
	}

	String playerName = null;
	boolean silent = false;

	// Every non-flag token overwrites playerName, so the last one wins; without the silent
	// permission "-s" itself falls to the else branch and becomes the player name.
	for (String one : args) {
	    if (one.equalsIgnoreCase("-s") && PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
		silent = true;
	    else
		playerName = one;
	}

	Player target = plugin.getTarget(sender, playerName, this);

	if (target == null)
	    return null;

	if (!target.isOnline()) {
	    LC.info_NotOnline.sendMessage(sender);
	    return null;
	}

	if (!silent) {
	    Snd snd = new Snd().setSender(sender).setTarget(target);
	    CMILC.info(this, sender, "feedback", snd);
	    // Names are compared ignoring case, so a player opening their own table gets only the
	    // feedback message.
	    if (!target.getName().equalsIgnoreCase(sender.getName()))
		CMILC.info(this, target, "targetfeedback", snd);
	}
	plugin.getReflectionManager().openSmithingTable(target);

	return true;
    }
}
