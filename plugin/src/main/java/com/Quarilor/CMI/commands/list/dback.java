/*
 * Teleports a player back to their stored death location and reports the result once the
 * asynchronous teleport completes. It refuses when no location is stored or when the location's
 * world is missing or blacklisted.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Teleportations.CMITeleportType;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public class dback implements Cmd {

	@Override
	public void getExtra(ConfigReader cfg) {
		cfg.get("noinfo", "{gcw}There is no saved location to return to!");
		cfg.get("feedback", "{gcp}Returned to last saved location ([world],[x],[y],[z])!");
	}

	@Override
	@CAnnotation(info = "Returns to death location", args = "(playerName) (-s)", tab = { "playername", "-s%%" }, regVar = { 0, 1, 2 }, consoleVar = { 1, 2 }, others = true)
	public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

		String playerName = null;
		boolean silent = false;

		// Any argument other than -s is the player name, with the last one winning. The -s flag is
		// accepted without a permission check.
		for (String one : args) {
			if (one.equalsIgnoreCase("-s")) {
				silent = true;
				continue;
			}

			playerName = one;

		}

		CMIUser user = plugin.getUser(sender, playerName, this);
		if (user == null)
			return null;

		Location loc = user.getDeathLoc();
		if (loc == null || loc.getWorld() == null) {
			CMILC.info(this, sender, "noinfo");
			return null;
		}

		// The blacklist is compared with the world name in lower case.
		if (plugin.getTeleportManager().getDBackBlackList().contains(loc.getWorld().getName().toLowerCase())) {
			LC.info_CantTeleportWorld.sendMessage(sender);
			return null;
		}

		Snd send = new Snd().setSender(sender).setTarget(user);

		// The lambda needs an effectively final copy of the flag. A failed teleport still shows
		// its feedback even when silent.
		boolean finalSilent = silent;
		plugin.getTeleportHandler().teleportPlayer(user.getPlayer(), loc, false, CMITeleportType.DBack).thenAccept(f -> {
			if (!f.isSuccess()) {
				f.showFeedbackMessage(sender, user.getPlayer());
				return;
			}

			if (finalSilent)
				return;

			CMILC.info(this, sender, "feedback", send, f.getLocation());
		});

		return true;
	}
}
