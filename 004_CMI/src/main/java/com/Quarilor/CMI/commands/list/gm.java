/*
 * Parses the arguments into a game mode, an optional player name and a silent flag, then applies
 * that mode to the resolved player. Argument order is free: each token that matches a mode alias
 * sets the mode, "-s" sets silent only when the sender holds the silent permission, and every
 * other token (including "-s" without that permission) becomes the player name, with the last one
 * winning. The per-mode permission and, for another player, the others-permission are checked
 * before the mode is set, the user is saved and the feedback templates from getExtra are sent.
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
    public void getExtra(ConfigReader c) {
	c.get("feedback", "&eYou have set &3[playerDisplayName]&e (&3[offon]&e) to gamemode &3[gameMode]&e.");
	c.get("targetfeedback", "&eYour game mode was set to &3[gameMode]&e by &3[senderDisplayName]&e.");
    }

    @Override
    @CAnnotation(
	    info = "&eSet players game mode",
	    args = "(playerName) [gamemode]",
	    tab = { "playername%%gamemode", "gamemode%%playername" },
	    regVar = {
	        1, 2, 3
	    },
	    consoleVar = {
	        2, 3
	    },
	    customAlias = {
		"gamemode", "+creative:gmc", "+survival:gms", "+spectator:gmsp", "+adventure:gma"
	    },
	    others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	String pn = null;
	GameMode gm = null;
	boolean silent = false;
	for (String a : args) {

	    // Matching is case-insensitive, so "GMC", "c" and "1" all give CREATIVE; a later mode
	    // token overrides an earlier one.
	    switch (a.toLowerCase()) {
	    case "creative":
	    case "c":
	    case "1":
		gm = GameMode.CREATIVE;
		continue;
	    case "survival":
	    case "s":
	    case "0":
		gm = GameMode.SURVIVAL;
		continue;
	    case "adventure":
	    case "a":
	    case "2":
		gm = GameMode.ADVENTURE;
		continue;
	    case "spectator":
	    case "sp":
	    case "3":
		gm = GameMode.SPECTATOR;
		continue;
	    default:
		if (a.equalsIgnoreCase("-s") && PermissionsManager.CMIPerm.command_silent.hasPermission(sender)) {
		    silent = true;
		    continue;
		}
	    }
	    pn = a;
	}

	// Without a recognised mode token nothing is looked up or changed.
	if (gm == null) {
	    CMILC.info_NoGameMode.sendMessage(sender);
	    return null;
	}

	CMIUser user = plugin.getUser(sender, pn, this, false);
	if (user == null)
	    return null;

	Player target = user.getPlayer();

	// The mode name is lowercased into the permission, e.g. CREATIVE checks the "creative"
	// variant.
	if (!PermissionsManager.CMIPerm.command_gm_$1.hasPermission(sender, true, gm.name().toLowerCase()))
	    return null;

	// Names are compared case-insensitively, so a sender naming themselves skips the
	// others-permission check.
	if (!sender.getName().equalsIgnoreCase(target.getName())
	    && !PermissionsManager.CMIPerm.command_$1_others_$2.hasPermission(sender, true, this.getClass().getSimpleName(), gm.name().toLowerCase()))
	    return null;
	plugin.getReflectionManager().setGameMode(target, gm);
	// Switching to creative or spectator clears the user's tfly value to 0.
	if (gm == GameMode.CREATIVE || gm.name().equalsIgnoreCase("SPECTATOR"))
	    user.setTfly(0L);

	plugin.save(target);

	Snd send = new Snd().setSender(sender).setTarget(target);

	if (!silent) {
	    CMILC.info(this, sender, "feedback", send, "[gameMode]", CMILib.getInstance().getLM().getMessage("info.variables." + gm.name().toLowerCase()));
	    // The target gets its own message only when it is not the sender, so a self change yields
	    // one message.
	    if (!target.getName().equalsIgnoreCase(sender.getName())) {
		CMILC.info(this, target, "targetfeedback", send, "[gameMode]", CMILib.getInstance().getLM().getMessage("info.variables." + gm.name().toLowerCase()));
	    }
	}
	return true;
    }
}
