/*
 * Sets a player's game mode by command. getExtra registers the default feedback texts. perform
 * reads its arguments in any order into a mode, a silent flag and a target name, checks
 * permissions, then applies the mode through the plugin's reference helper. It then saves the
 * player and sends feedback to the sender and, unless the command was silent or the sender
 * targeted themself, to the target.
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
    @CAnnotation(priority = 150, info = "&eSet players game mode", args = "[playerName] [gamemode]", tab = { "playername", "gamemode" }, explanation = {}, regVar = {
	1, 2, 3 }, consoleVar = { 2, 3 }, customAlias = { "gamemode", "+creative:gmc", "+survival:gms", "+spectator:gmsp" })
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	int silent = 0;
	GameMode mode = null;

	String targetName = null;
	// Each token sets the mode, sets silent or becomes the target, and later tokens overwrite
	// earlier ones; e.g. "Steve c" and "c Steve" both put Steve in creative.
	for (String s : args) {
	    switch (s.toLowerCase()) {
	    case "0":
	    case "s":
	    case "survival":
		mode = GameMode.SURVIVAL;
		continue;
	    case "1":
	    case "c":
	    case "creative":
		mode = GameMode.CREATIVE;
		continue;
	    case "2":
	    case "a":
	    case "adventure":
		mode = GameMode.ADVENTURE;
		continue;
	    case "3":
	    case "sp":
	    case "spectator":
		try {
		    mode = GameMode.SPECTATOR;
		} catch (Exception e) {
		}
		continue;
	    }

	    // Without the silent permission, "-s" falls through and is taken as a target name.
	    if (s.equalsIgnoreCase("-s") && PermissionsManager.CMIPerm.command_silent.hasPermission(sender)) {
		silent = 1;
		continue;
	    }

	    targetName = s;
	}

	if (mode == null) {
	    sender.sendMessage(plugin.getMsg(LC.info_NoGameMode));
	    return true;
	}

	// With no target name the sender is cast to Player, so a non-player sender has to name a
	// target.
	Player player = null;
	CMIUser user;
	// Naming someone else needs both the general and the per-mode "others" permission, otherwise
	// it returns with nothing changed.
	if (targetName != null) {
	    if (!targetName.equalsIgnoreCase(sender.getName())
		&& (!PermissionsManager.CMIPerm.command_$1_others.hasPermission(sender, true, getClass().getSimpleName())
		    || !PermissionsManager.CMIPerm.command_$1_others_$2.hasPermission(sender, true, getClass().getSimpleName(), mode.name().toLowerCase())))
		return true;
	    user = plugin.getPlayerManager().getUser(targetName);
	} else
	    user = plugin.getPlayerManager().getUser((Player) sender);

	if (user == null || user.getPlayer() == null) {
	    sender.sendMessage(plugin.getMsg(LC.info_NoPlayer));
	    return true;
	}

	player = user.getPlayer();

	// Targeting yourself instead needs the per-mode gm permission.
	if (sender.getName().equals(player.getName()) && !PermissionsManager.CMIPerm.command_gm_$1.hasPermission(sender, true, mode.name().toLowerCase()))
	    return true;

	plugin.getRef().setGameMode(player, mode);

	// Creative and spectator modes clear the user's tfly value by setting it to null.
	if (mode == GameMode.CREATIVE || mode.name().equalsIgnoreCase("SPECTATOR"))
	    user.setTfly(null);
	plugin.save(player);
	Snd invoke = new Snd().setSender(sender).setTarget(player);
	plugin.info(this, sender, "feedback", invoke, "[gameMode]", plugin.getLM().getMessage("info.variables." + mode.name().toLowerCase()));
	// The target is told only when they are not the sender and silent was not requested.
	if (!player.getName().equalsIgnoreCase(sender.getName()) && silent == 0)
	    plugin.info(this, player, "targetfeedback", invoke, "[gameMode]", plugin.getLM().getMessage("info.variables." + mode.name().toLowerCase()));
	return true;
    }

}
