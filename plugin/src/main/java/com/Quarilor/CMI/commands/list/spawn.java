/*
 * Teleports the sender or a named player to the spawn point that SpawnUtil returns for them.
 * perform reads the arguments, resolves the target, and stops if no spawn is set or the target
 * carries blacklisted items. It then starts the teleport and returns true at once. The failure
 * feedback, sounds and messages run in the callback once the teleport result is known.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMISoundPreset;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.Teleportations.CMITeleportType;
import com.Quarilor.CMI.Modules.Teleportations.TeleportManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.utils.SpawnUtil;

import net.Quarilor.CMILib.Container.CMILocation;
import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class spawn implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("notset", "{gcw}Spawn point is not set!");
	c.get("feedback", "{gcp}You were teleported to spawn.");
	c.get("feedbackother", "{gcs}[playerDisplayName] {gcp}was teleported to spawn.");
    }

    @Override
    @CAnnotation(info = "Teleports back to spawn location", args = "(playerName) (-s)", tab = "playername", explanation = {}, regVar = { 0, 1, 2 }, consoleVar = { 1, 2 }, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	String playerName = null;

	boolean silent = false;

	for (String one : args) {
	    // The last non-flag token wins, and without the silent permission "-s" becomes the player
	    // name.
	    if (one.equalsIgnoreCase("-s") && PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
		silent = true;
	    else
		playerName = one;
	}

	Player target = plugin.getTarget(sender, playerName, this);

	if (target == null)
	    return null;

	CMILocation spawn = SpawnUtil.getSpawnPoint(target);

	// The position is captured before teleporting so the sound can play at both the departure and
	// the arrival points.
	Location fLoc = target.getLocation();

	if (spawn == null) {
	    CMILC.info(this, sender, "notset");
	    return null;
	}

	if (plugin.getUtilManager().haveBlackListedItems(target, TeleportManager.TpAction.spawn))
	    return null;

	final boolean silentF = silent;

	plugin.getTeleportHandler().teleportPlayer(target, spawn, false, CMITeleportType.Spawn).thenAccept((feedback) -> {

	    // Failure feedback is shown even in silent mode, since the silent check only comes after
	    // it.
	    if (!feedback.isSuccess()) {
		feedback.showFeedbackMessage(sender, target);
		return;
	    }

	    Snd snd = new Snd();
	    snd.setSender(sender);
	    snd.setTarget(target);

	    if (silentF)
		return;

	    CMISoundPreset.TeleportSpawn.play(spawn);
	    CMISoundPreset.TeleportSpawn.play(fLoc);

	    // Names are compared case-sensitively here, deciding between the self and the other-player
	    // message.
	    if (sender.getName().equals(target.getName())) {
		CMILC.info(this, sender, "feedback", snd);
	    } else {
		CMILC.info(this, sender, "feedbackother", snd);
	    }

	});
	return true;
    }
}
