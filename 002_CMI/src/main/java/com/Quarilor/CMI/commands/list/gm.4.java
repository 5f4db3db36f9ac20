/*
 * Handles a game mode command by scanning the arguments for a mode keyword, an optional "-s"
 * silent flag and a target name, then resolving the target user. It checks a per-mode permission,
 * plus an others permission when the target is not the sender, before applying the mode and saving
 * the player. getExtra registers the default "feedback" and "targettedback" templates that perform
 * sends afterwards.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager.CMIPerm;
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
	regVar = {1, 2, 3}, consoleVar = {2, 3}, 
	customAlias = {"gamemode", "+creative:gmc","+survival:gms","+spectator:gmsp","+adventure:gma"},
	others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	int silent = 0;

	GameMode mode = null;
	String player = null;

	for (String one : args) {

	    // Any recognised mode word or digit sets the mode and skips to the next argument, so the
	    // last one wins: with args "c s" the mode ends as SURVIVAL.
	    switch (one.toLowerCase()) {
	    case "survival":
	    case "s":
	    case "0":
		mode = GameMode.SURVIVAL;
		continue;
	    case "creative":
	    case "c":
	    case "1":
		mode = GameMode.CREATIVE;
		continue;
	    case "adventure":
	    case "2":
	    case "a":
		mode = GameMode.ADVENTURE;
		continue;
	    case "spectator":
	    case "3":
	    case "sp":
		mode = GameMode.SPECTATOR;
		continue;
	    default:
		break;
	    }

	    // Without the silent permission, "-s" falls through and is taken as the player name, and
	    // each unmatched argument overwrites the earlier one.
	    if (one.equalsIgnoreCase("-s") && CMIPerm.command_silent.hasPermission(sender))
		silent = 1;
	    else
		player = one;
	}

	if (mode == null) {
	    CMILC.info_NoGameMode.sendMessage(sender);
	    return null;
	}

	CMIUser user = plugin.getUser(sender, player, this, false);
	if (user == null)
	    return null;
	Player p = user.getPlayer();

	// The mode name is lowercased to fill the permission node, so CREATIVE checks with "creative".
	if (!CMIPerm.command_gm_$1.hasPermission(sender, true, mode.name().toLowerCase()))
	    return null;

	// Names are compared ignoring case, and acting on another player also needs the permission
	// filled with this class's simple name and the mode.
	if (!sender.getName().equalsIgnoreCase(p.getName()) && !CMIPerm.command_$1_others_$2.hasPermission(sender, true, getClass().getSimpleName(), mode.name().toLowerCase()))
	    return null;

	plugin.getReflectionManager().setGameMode(p, mode);

	// Creative or spectator mode sets the user's tfly value to 0.
	if (mode == GameMode.CREATIVE || mode.name().equalsIgnoreCase("SPECTATOR"))
	    user.setTfly(0L);

	plugin.save(p);

	Snd f = new Snd().setSender(sender).setTarget(p);

	if (silent == 0) {
	    CMILC.info(this, sender, "feedback", f, "[gameMode]", CMILib.getInstance().getLM().getMessage("info.variables." + mode.name().toLowerCase()));
	    // Only a target other than the sender gets the second message.
	    if (!p.getName().equalsIgnoreCase(sender.getName())) {
		CMILC.info(this, p, "targetfeedback", f, "[gameMode]", CMILib.getInstance().getLM().getMessage("info.variables." + mode.name().toLowerCase()));
	    }
	}

	return true;
    }

}
