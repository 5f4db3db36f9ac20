/*
 * Restores hunger for one named player, or for every online player the sender can see, then saves
 * each one. Arguments pick a target name and a silent flag. Messages use the keys registered in
 * getExtra: they name the player when there is one target and give a count when there are several.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.ArrayList;
import java.util.List;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class feed implements Cmd {

	@Override
	public void getExtra(ConfigReader reader) {
		reader.get("feedback", "{gcp}You have fed {gcs}[playerDisplayName]{gcp}.");
		reader.get("feedbackMulti", "{gcp}You have fed {gcs}[count] {gcp}players.");
		reader.get("targetfeedback", "{gcp}You have been fed by {gcs}[senderDisplayName]{gcp}.");
	}
	
	@Override
	@CAnnotation(info = "Feed player", args = "(playerName/all) (-s)", tab = { "playername%%all", "-s%%" }, regVar = { 0, 1, 2 }, consoleVar = { 1, 2 }, others = true)
	public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

		// Any argument except -s overwrites player, so the last name wins; -s takes effect only
		// when the sender has the silent permission.
		boolean silent = false;
		String player = null;
		List<Player> players = new ArrayList<Player>();

		for (String one : args) {
			switch (one.toLowerCase()) {
			case "-s":
				if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
					silent = true;
				break;
			default:
				player = one;
				break;
			}
		}

		if (player != null && (player.equalsIgnoreCase("*") || player.equalsIgnoreCase("all"))) {
			if (!PermissionsManager.CMIPerm.command_feed_all.hasPermission(sender, true))
				return null;

			// Player senders skip online players hidden from them, which also lowers the count
			// reported at the end.
			for (Player one : Bukkit.getOnlinePlayers()) {
				if (sender instanceof Player && !((Player) sender).canSee(one))
					continue;
				players.add(one);
			}

		} else {
			Player target = plugin.getTarget(sender, player, this);
			if (target == null)
				return null;
			players.add(target);
		}

		if (players.isEmpty())
			return null;

		for (Player targetP : players) {
			Snd s = new Snd().setSender(sender).setTarget(targetP);
			if (!silent && players.size() == 1)
				CMILC.info(this, sender, "feedback", s);
			// Players who feed themselves get no second message; the names are compared ignoring
			// case.
			if (!targetP.getName().equalsIgnoreCase(sender.getName()) && !silent)
				CMILC.info(this, targetP, "targetfeedback", s);

			// Saturation is only ever raised, never lowered: 4.5 becomes 10 and 12 stays 12, while
			// the food level is always set to 20.
			if (targetP.getSaturation() < 10)
				targetP.setSaturation(10);
			targetP.setFoodLevel(20);

			plugin.save(targetP);

		}

		if (!silent && players.size() > 1)
			CMILC.info(this, sender, "feedbackMulti", "[count]", players.size());

		return true;
	}
}
