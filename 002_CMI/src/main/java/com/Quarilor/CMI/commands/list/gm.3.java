/*
 * Handles a command that sets a player's game mode from free-order arguments, then checks
 * permissions, applies the mode, saves the player and reports the change. perform scans every
 * argument: mode words or digits pick the mode, "-s" with the silent permission suppresses the
 * target's notice, and any other token becomes the target name. With no name given, a player
 * sender targets themself. Changing another player needs both "others" permissions, and changing
 * oneself needs the per-mode permission; the messages use the two keys whose defaults getExtra
 * registers.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import org.bukkit.GameMode;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class gm implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("feedback", "&eYou have set &3[gameMode]&e game mode for &3[playerDisplayName]&e (&3[offon]&e).");
	c.get("targetfeedback", "&eYour game mode was set to &3[gameMode]&e by &3[senderDisplayName]&e.");
    }

    @Override
    @CAnnotation(info = "&eSet players game mode", args = "[playerName] [gamemode]", priority = 150, customAlias = "gamemode", tab={"playername","gamemode"}, 
	explanation = {}, regVar = {1,2,3}, consoleVar = {2,3})
    public Boolean perform(CMI plugin, CommandSender sender, final String[] args) {
	GameMode gameMode = null;
	boolean silent = false;
	String targetS = null;

	// Later tokens override earlier ones: for "bob 1 c" the mode ends as CREATIVE from "c", and
	// when two names appear the last one is the target.
	for (String one : args) {

	    switch (one.toLowerCase()) {
	    case "c":
	    case "creative":
		gameMode = GameMode.CREATIVE;
		break;
	    case "a":
	    case "adventure":
		gameMode = GameMode.ADVENTURE;
		break;
	    case "s":
	    case "survival":
		gameMode = GameMode.SURVIVAL;
		break;
	    case "sp":
	    case "spectator":
		try {
		    gameMode = GameMode.SPECTATOR;
		} catch (Exception e) {
		}
		break;
	    case "0":
		gameMode = GameMode.SURVIVAL;
		break;
	    case "1":
		gameMode = GameMode.CREATIVE;
		break;
	    case "2":
		gameMode = GameMode.ADVENTURE;
		break;
	    case "3":
		try {
		    gameMode = GameMode.SPECTATOR;
		} catch (Exception e) {
		}
		break;
	    default:
		// Without the silent permission, "-s" falls through and is taken as the target name.
		if (one.equalsIgnoreCase("-s") && PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
		    silent = true;
		else
		    targetS = one;
		break;
	    }
	}

	if (gameMode == null) {
	    sender.sendMessage(plugin.getMsg(LC.info_NoGameMode));
	    return true;
	}

	CMIUser user = null;

	if (targetS != null) {
	    // Both others permissions must hold here; a name equal to the sender's, ignoring case,
	    // skips this check.
	    if (!targetS.equalsIgnoreCase(sender.getName())
		&& (!PermissionsManager.CMIPerm.command_$1_others.hasPermission(sender, true, this.getClass().getSimpleName())
		|| !PermissionsManager.CMIPerm.command_$1_others_$2.hasPermission(sender, true, this.getClass().getSimpleName(), gameMode.name().toLowerCase())))
		return true;
	    user = plugin.getPlayerManager().getUser(targetS);
	} else if (sender instanceof Player) {
	    user = plugin.getPlayerManager().getUser((Player) sender);
	}

	// Covers names with no user, users without an online Player, and a console sender that gave no
	// name.
	if (user == null || user.getPlayer() == null) {
	    sender.sendMessage(plugin.getMsg(LC.info_NoPlayer));
	    return true;
	}

	Player target = user.getPlayer();

	if (sender.getName().equals(target.getName())
	    && !PermissionsManager.CMIPerm.command_gm_$1.hasPermission(sender, true, gameMode.name().toLowerCase()))
	    return true;

	plugin.getRef().setGameMode(target, gameMode);
	// Creative and spectator modes clear the user's Tfly setting by passing null.
	if (gameMode == GameMode.CREATIVE || gameMode.name().equalsIgnoreCase("SPECTATOR")) {
	    user.setTfly(null);
	}

	plugin.save(target);

	Snd sd = new Snd().setSender(sender).setTarget(target);
	plugin.info(this, sender, "feedback", sd, "[gameMode]", plugin.getLM().getMessage("info.variables." + gameMode.name().toLowerCase()));

	// The target gets its own message only when it is not the sender and silent mode is off.
	if (!target.getName().equalsIgnoreCase(sender.getName()) && !silent)
	    plugin.info(this, target, "targetfeedback", sd, "[gameMode]", plugin.getLM().getMessage("info.variables." + gameMode.name().toLowerCase()));

	return true;
    }

}
