/*
 * Releases a named player from jail. It scans the arguments for a target name and an optional -s
 * flag, checks that the resolved user is jailed, then unjails the user and queues a save. Unless
 * silent, it messages both the sender and the target.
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

import org.bukkit.command.CommandSender;

public class unjail implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("notInJail", "{gcw}Target player is not in jail");
	c.get("unjailed", "{gcp}You have released {gcs}[playerDisplayName] {gcp}from jail");
	c.get("unjailedTarget", "{gcp}You have been released from jail!");
    }

    @CAnnotation(
	info = "Release player from jail",
	args = "[playerName] (-s)",
	tab = {
	    "playername",
	    "-s"
	},
	explanation = {},
	regVar = {
	    1,
	    2
	}, consoleVar = {
	    1, 2
	},
	modules = "jail",
	others = false
    )
    @Override
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	String targetName = null;
	boolean silent = false;

	// The -s flag only silences output when the sender holds the silent permission. The first
	// other argument becomes the target, and any later ones are ignored.
	for (String one : args) {
	    switch (one.toLowerCase()) {
	    case "-s":
		if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
		    silent = true;
		break;
	    default:
		if (targetName == null)
		    targetName = one;
		break;
	    }
	}

	CMIUser user = plugin.getUser(sender, targetName, this, false);
	if (user == null)
	    return null;

	if (!user.isJailed()) {
	    CMILC.info(this, sender, "notInJail");
	    return null;
	}

	// The change is queued through the delayed-save path rather than written at once.
	user.unjail();
	user.addForDelayedSave();

	if (!silent) {

	    Snd m = new Snd();
	    m.setSender(sender);
	    m.setTarget(user);

	    // A sender releasing themselves gets only the target message, so they are not told twice.
	    if (!sender.getName().equalsIgnoreCase(user.getName()))
		CMILC.info(this, sender, "unjailed", m);
	    CMILC.info(this, user, "unjailedTarget", m);
	}
	return true;
    }
}
