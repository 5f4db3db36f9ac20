/*
 * Removes every entity riding the target player through the animation manager and reports what was
 * removed. Arguments are "-s" for silence, honoured only with the silent permission, and otherwise
 * the target name, where the last one wins. Removal completes asynchronously, so the message is
 * sent from the completion callback after perform has already returned true.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.Entities.CMIEntity;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class shakeitoff implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {

	c.get("shaked", "{gcp}You have shaken off: {gcs}[entity]");
	c.get("nothing", "{gcp}Nothing to shake off");
    }

    @Override
    @CAnnotation(info = "Dismount any entity riding you or target player",
	priority = 47,
	args = "(playerName) (-s)",
	regVar = {
	    0,
	    1,
	    2
	},
	consoleVar = {
	    1,
	    2
	},
	others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	String user = null;
	boolean silent = false;
	for (String one : args) {
	    if (one.equalsIgnoreCase("-s")) {
		// Without permission "-s" is ignored for silence but still never taken as a player name.
		if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender)) {
		    silent = true;
		}
		continue;
	    }
	    user = one;
	}

	Player player = plugin.getTarget(sender, user, this);
	if (player == null)
	    return null;

	// Effectively final copy so the lambda can read the silent flag.
	final boolean s = silent;
	plugin.getAnimationManager().removePassengers(player, user).thenAccept(passengersList -> {

	    // An empty list means nothing was riding, which gets its own message.
	    if (passengersList.isEmpty()) {
		if (!s)
		    CMILC.info(this,
			sender,
			"nothing");
		return;
	    }

	    if (!s) {
		StringBuilder sb = new StringBuilder();
		for (Entity one : passengersList) {
		    // The locale list separator goes between names, never before the first.
		    if (!sb.toString().isEmpty())
			sb.append(LC.info_ListSpliter.getLocale());
		    sb.append(new CMIEntity(one).getCustomName());
		}
		CMILC.info(this,
		    sender,
		    "shaked",
		    "[entity]",
		    sb.toString());
	    }
	});

	return true;
    }

}
