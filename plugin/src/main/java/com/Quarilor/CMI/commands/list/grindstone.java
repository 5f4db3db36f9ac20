/*
 * Opens a grindstone menu for the sender or a named online player, and works only on Paper servers
 * at 1.14 or later. Arguments are -s for silence, with permission, and a target name. Feedback is
 * sent before the grindstone is opened through the reflection manager.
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

public class grindstone implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("feedback", "{gcp}You have opened grindstone for {gcs}[playerDisplayName]{gcp}.");
	c.get("targetfeedback", "{gcs}[senderDisplayName]{gcp} opened grindstone for you.");
    }

    @Override
    @CAnnotation(priority = 121, info = "Open grindstone", args = "(playerName) (-s)",
	tab = { "playername", "%%-s" },
	explanation = {},
	regVar = { 0, 1, 2 }, consoleVar = { 1, 2 }, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	// Both conditions must hold: a non-Paper server, or any version below 1.14, gets the
	// not-supported message.
	if (!Version.isPaper() || Version.isCurrentLower(Version.v1_14_R1)) {
	    LC.info_versionNotSupported.sendMessage(sender);
	    return null;
	}

	String targetName = null;
	int silent = 0;

	// Every argument except a permitted -s overwrites targetName, so the last one counts.
	for (String arg : args) {
	    if (arg.equalsIgnoreCase("-s") && PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
		silent = 1;
	    else
		targetName = arg;
	}

	Player target = plugin.getTarget(sender, targetName, this);
	if (target == null)
	    return null;

	// A resolved target is still checked for being online, with its own message.
	if (!target.isOnline()) {
	    LC.info_NotOnline.sendMessage(sender);
	    return null;
	}

	// Snd is built only when messages are sent, and the target is told only when it is a different
	// player from the sender by name.
	if (silent == 0) {
	    Snd snd = new Snd().setSender(sender).setTarget(target);
	    CMILC.info(this, sender, "feedback", snd);
	    if (!target.getName().equalsIgnoreCase(sender.getName()))
		CMILC.info(this, target, "targetfeedback", snd);
	}

	plugin.getReflectionManager().openGrindstone(target);

	return true;
    }
}
