/*
 * Sets a player's game mode from unordered arguments: each one is read as a mode name, letter or
 * number, as "-s" for silent, or else as the target name. It then resolves the user and checks the
 * mode's permission, plus the "others" permission when the target is not the sender. It applies
 * the mode through the reflection manager and saves the target. Unless silent, it messages the
 * sender and, if the target is someone else, the target too.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.GameMode;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class gm implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
	cfg.get("feedback", "&eYou have set &3[playerDisplayName]&e (&3[offon]&e) to gamemode &3[gameMode]&e.");
	cfg.get("targetfeedback", "&eYour game mode was set to &3[gameMode]&e by &3[senderDisplayName]&e.");
    }

    @CAnnotation(
		info = "&eSet players game mode",
		args = "(playerName) [gamemode]",
		tab = {"playername%%gamemode", "gamemode%%playername"},
		regVar = {1, 2, 3},
		consoleVar = {2, 3},
		customAlias = {"gamemode","+creative:gmc","+survival:gms","+spectator:gmsp","+adventure:gma"},
		others = true)
    @Override
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	// Set to 1 only for "-s" with the silent permission, and then both feedback messages are
	// skipped.
	int silent = 0;

	GameMode mode = null;
	String targetName = null;
	// Later arguments overwrite earlier ones, so "c s" ends as survival, and "steve 1" works the
	// same as "1 steve".
	for (String arg : args) {
	    switch (arg.toLowerCase()) {
	    case "creative":
	    case "c":
	    case "1":
		mode = GameMode.CREATIVE;
		break;
	    case "survival":
	    case "s":
	    case "0":
		mode = GameMode.SURVIVAL;
		break;
	    case "spectator":
	    case "sp":
	    case "3":
		mode = GameMode.SPECTATOR;
		break;
	    case "adventure":
	    case "a":
	    case "2":
		mode = GameMode.ADVENTURE;
		break;
	    default:
		// Without the silent permission, "-s" is taken as a player name.
		if (arg.equalsIgnoreCase("-s") && PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
		    silent = 1;
		else
		    targetName = arg;
	    }
	}

	if (mode == null) {
	    CMILC.info_NoGameMode.sendMessage(sender);
	    return null;
	}

	// Getting player
	CMIUser user = plugin.getUser(sender, targetName, this, false);
	if (user == null)
	    return null;
	Player target = user.getPlayer();

	// The node is filled with the lowercase mode name, such as "creative".
	if (!PermissionsManager.CMIPerm.command_gm_$1.hasPermission(sender, true, mode.name().toLowerCase()))
	    return null;

	// If other user
	if (!sender.getName().equalsIgnoreCase(target.getName()) && !PermissionsManager.CMIPerm.command_$1_others_$2.hasPermission(sender, true, getClass().getSimpleName(), mode.name().toLowerCase()))
	    return null;

	plugin.getReflectionManager().setGameMode(target, mode);

	// Only creative and spectator set the user's tfly value to 0.
	if (mode == GameMode.CREATIVE || mode.name().equalsIgnoreCase("SPECTATOR"))
	    user.setTfly(0);

	plugin.save(target);

	// Messaging
	Snd send = new Snd().setSender(sender).setTarget(target);
	if (silent == 0) {
	    // The mode's display text comes from a locale key such as "info.variables.survival".
	    CMILC.info(this, sender, "feedback", send, "[gameMode]", CMILib.getInstance().getLM().getMessage("info.variables." + mode.name().toLowerCase()));
	    // Names are compared case-insensitively, so someone changing their own mode gets only the
	    // sender message.
	    if (!target.getName().equalsIgnoreCase(sender.getName()))
		CMILC.info(this, target, "targetfeedback", send, "[gameMode]", CMILib.getInstance().getLM().getMessage("info.variables." + mode.name().toLowerCase()));
	}
	return true;
    }
}
