/*
 * Teleports a target player to a source player's location, the source being the sender unless a
 * second name is given. The first name is the target and the second the source. The -s flag
 * silences the result messages when the sender may use it. Targets who have switched off teleport
 * requests are refused unless the sender holds the toggle bypass. The move runs through the
 * teleport handler, and messages are sent when its result arrives.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.PlayerOptions.PlayerOption;
import com.Quarilor.CMI.Modules.Teleportations.CMITeleportType;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class tphere implements Cmd {
    @Override
    public void getExtra(ConfigReader c) {
	c.get("feedback.offline", "{gcp}You have set ({gcs}[world],[x],[y],[z]{gcp}) spawn location for {gcs}[playerDisplayName]{gcp}.");
	c.get("feedback.online", "{gcp}You have teleported {gcs}[playerDisplayName] {gcp}to your location");
	c.get("feedback.player", "{gcp}You got teleported to {gcs}[sourceDisplayName] {gcp}location");
	c.get("notAllowed", "{gcp}Can't teleport this player");
    }

    @CAnnotation(
	    info = "Teleports player to your location",
	    args = "[playerName] (playerName) (-s)",
	    tab = {"allPlayerName", "playername", "-s"},
	    regVar = {1, 2},
	    consoleVar = 2,
	    others = true,
	    redirectClass = tpahere.class
	    )
    @Override
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	String targetName = null;
	String sourceName = null;

	boolean silent = false;

	for (String one : args) {
	    // -s is never read as a player name, even when the sender lacks the silent permission and
	    // the flag is dropped.
	    if (one.equalsIgnoreCase("-s")) {
		if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender)) {
		    silent = true;
		}
		continue;
	    }
	    if (targetName == null)
		targetName = one;
	    else
		sourceName = one;
	}

	Player target = plugin.getTarget(sender, targetName, this, false);
	Player source = plugin.getTarget(sender, sourceName, this);

	if (target == null || source == null) {
	    return null;
	}

	Snd snd = new Snd().setSender(sender).setTarget(target);

	snd.setSource(source);

	CMIUser user = plugin.getPlayerManager().getUser(target);
	// This check reads the target's acceptingTPA option, not the source's.
	if (!user.getOptionState(PlayerOption.acceptingTPA) && !PermissionsManager.CMIPerm.command_tptoggle_bypass.hasPermission(sender)) {
	    CMILC.info(this, sender, "notAllowed");
	    return null;
	}

	Location loc = source.getLocation();

	// A source that is sitting or riding gets a destination raised by one block. For example, a
	// source at y=64 sends the target to y=65, one block above the seat's position.
	if (plugin.getAnimationManager().isSitting(source) || source.getVehicle() != null) {
	    loc = loc.clone().add(0, 1, 0);
	}

	final boolean silent1 = silent;

	plugin.getTeleportHandler().teleportPlayer(target, loc, CMITeleportType.TpHere).thenAccept(feedback -> {
	    // Messages are sent only when the teleport succeeds and the command is not silent; a
	    // failed teleport sends nothing here.
	    if (!feedback.isSuccess() || silent1) {
		return;
	    }
	    // An offline target has only their spawn location set, so the sender gets the offline
	    // message with that location.
	    if (target.isOnline()) {
		CMILC.info(this, sender, "feedback.online", snd, feedback.getLocation());
		CMILC.info(this, target, "feedback.player", snd);
	    } else {
		CMILC.info(this, sender, "feedback.offline", snd, feedback.getLocation());
	    }
	});

	return true;
    }
}
