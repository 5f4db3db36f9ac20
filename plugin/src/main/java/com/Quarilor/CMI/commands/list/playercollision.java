/*
 * Sets or toggles whether a player collides with others, then reapplies the player's name plate,
 * saves the player and reports the change. Arguments may come in any order: -s, true or false, and
 * the first other word as the player name.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Config;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class playercollision implements Cmd {

	@Override
	public void getExtra(ConfigReader c) {
		c.get("feedback", "{gcp}You have set collision to {gcs}[boolean]{gcp} for {gcs}[playerDisplayName]{gcp}.");
		c.get("targetfeedback", "{gcp}Your collision mode changed to {gcs}[boolean]");
	}

	@Override
	@CAnnotation(priority = 70, info = "Set players collision mode", args = "(playerName) [true/false] (-s)", tab = { "playername", "true%%false", "-s%%"}, explanation = {}, regVar = { 0, 1, 2, 3 }, consoleVar = {1, 2, 3 }, others = true)
	public Boolean perform(CMI plugin, final CommandSender sender, String[] args) {
		// Servers older than 1.9 are refused with a plain message, before team management is
		// checked.
		if (Version.isCurrentLower(Version.v1_9_R1)) {
			sender.sendMessage(CMIChatColor.RED + "Only for 1.9+ servers");
			return false;
		}

		if (Config.DisableTeamManagement) {
			CMILC.info_TeamManagementDisabled.sendMessage(sender);
			return null;
		}

		int silent = 0;
		String playerName = null;
		Boolean toggle = null;

		// When true or false repeats, the last one counts; any names after the first are ignored.
		for (String one : args) {
			if (one.equalsIgnoreCase("-s")) {
				if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
					silent = 1;
			} else if (one.equalsIgnoreCase("false")) {
				toggle = false;
			} else if (one.equalsIgnoreCase("true")) {
				toggle = true;
			} else if (playerName == null)
				playerName = one;
		}

		Player target = plugin.getTarget(sender, playerName, this);
		if (target == null)
			return null;

		CMIUser user = plugin.getPlayerManager().getUser(target);

		// Without an explicit value the current collision state is flipped.
		if (toggle == null)
			toggle = !user.isCollidable();
		user.setCollision(toggle);
		user.reapplyNamePlate();

		Snd snd = new Snd().setSender(sender).setTarget(target);

		// The player is saved after the change, so the new mode is stored.
		plugin.save(target);

		if (silent == 0)
			CMILC.info(this, sender, "feedback", snd, "[boolean]", toggle);

		// The target is told only when it is not the sender, with names compared ignoring case;
		// silent mode suppresses this message too.
		if (!target.getName().equalsIgnoreCase(sender.getName()) && silent == 0) {
			CMILC.info(this, target, "targetfeedback", "[boolean]", toggle, snd);
		}

		return true;
	}
}
