/*
 * Opens a cartography table interface for the sender or a named player, and only on Paper servers
 * at 1.14 or newer. The "-s" flag, with permission, suppresses both feedback messages. The table
 * is opened through the reflection manager after any messages are sent.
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

public class cartographytable implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("feedback", "{gcp}You have opened cartography table for {gcs}[playerDisplayName]{gcp}.");
	c.get("targetfeedback", "{gcs}[senderDisplayName]{gcp} opened cartography table for you.");
    }

    @CAnnotation(info = "Open cartography table", priority = 121, regVar = { 0, 1, 2 }, consoleVar = { 1, 2 }, others = true, args = "(playerName) (-s)", tab = { "playername", "%%-s" }, explanation = {  })
    @Override
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	// Checked before argument parsing, so unsupported servers reject every call regardless of
	// arguments.
	if (!Version.isPaper() || Version.isCurrentLower(Version.v1_14_R1)) {
	    LC.info_versionNotSupported.sendMessage(sender);
	    return null;
	}

	boolean silent = false;
	String playerName = null;
	// Any argument other than a permitted "-s" becomes the player name; the last one wins.
	for (String one : args) {
	    if (one.equalsIgnoreCase("-s") && PermissionsManager.CMIPerm.command_silent.hasPermission(sender)) {
		silent = true;
		continue;
	    }
	    playerName = one;
	}

	Player target = plugin.getTarget(sender, playerName, this);
	if (target == null)
	    return null;

	// A target that is not online gets a not-online message and no table is opened.
	if (!target.isOnline()) {
	    LC.info_NotOnline.sendMessage(sender);
	    return null;
	}

	// Unlike burn, silent mode here also hides the sender's own feedback.
	if (!silent) {
	    Snd send = new Snd().setSender(sender).setTarget(target);
	    CMILC.info(this, sender, "feedback", send);
	    if (!target.getName().equalsIgnoreCase(sender.getName()))
		CMILC.info(this, target, "targetfeedback", send);
	}
	plugin.getReflectionManager().openCartographyTable(target);
	return true;
    }

}
