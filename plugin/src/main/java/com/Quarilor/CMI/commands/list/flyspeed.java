/*
 * Sets a player's flight speed on a 0 to 10 scale, which is divided by 10 before being applied.
 * One pass classifies the words: "-s" mutes messages if permitted, and while no name is set a word
 * matching a known user becomes the name. Otherwise a numeric word becomes the speed and anything
 * else the name. The speed must lie in 0..10 and not exceed the sender's permission cap. The
 * player is then saved and the applied speed echoed, truncated to two decimals.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.Container.CMINumber;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class flyspeed implements Cmd {

	@Override
	public void getExtra(ConfigReader c) {
		c.get("feedback", "{gcp}You have set {gcp}[amount]{gcp} fly speed for {gcp}[playerDisplayName]{gcp}.");
		c.get("targetfeedback", "{gcp}Your flyspeed was set to {gcp}[amount]{gcp} by {gcp}[senderDisplayName]{gcp}.");
		c.get("max", "{gcp}Max allowed fly speed for you is {gcs}[max]{gcp}.");
	}

	@Override
	@CAnnotation(info = "Set players fly speed from 0 to 10", args = "(playerName) [amount] (-s)",
		tab = "playername",
		regVar = { 1, 2, 3 },
		consoleVar = { 2, 3 },
		customAlias = "fspeed",
		others = true)
	public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

		boolean silent = false;

		// -1 marks "no amount given" and fails the negative check below, so a missing amount
		// reports the no-less-than-0 message.
		Double speed = -1D;
		String playerName = null;

		for (String v : args) {

			switch (v.toLowerCase()) {
			case "-s":
				if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
					silent = true;
				break;
			default:
				// The user lookup runs only while no name is set, so a known player whose name
				// looks numeric is still taken as the target; after that, numbers become the
				// speed.
				if (playerName == null) {
					CMIUser user = CMIUser.getUser(v);
					if (user != null) {
						playerName = user.getName();
						continue;
					}
				}

				try {
					speed = Double.parseDouble(v);
				} catch (NumberFormatException e) {
					// A word that is neither a known user nor a number still becomes the name,
					// overwriting any earlier one.
					playerName = v;
				}
			}
		}

		// The target is resolved before the range checks, so a bad target fails before a bad
		// amount is reported.
		Player pl = plugin.getTarget(sender, playerName, this);
		if (pl == null)
			return null;

		if (speed < 0) {
			LC.info_NoLessThan.sendMessage(sender, "[amount]", 0);
			return null;
		}
		if (speed > 10) {
			LC.info_NoMoreThan.sendMessage(sender, "[amount]", 10);
			return null;
		}

		// The permission cap is clamped into 0..10, so a cap of 25 becomes 10 and a negative one
		// 0.
		double max = CMINumber.clamp(maxSpeed(sender), 0, 10);

		if (speed > max) {
			CMILC.info(this, sender, "max", "[max]", max);
			return null;
		}

		// Bukkit flight speed is a float fraction; an amount of 5 becomes 0.5f.
		pl.setFlySpeed((float) (speed / 10D));
		plugin.save(pl);

		Snd snd = new Snd().setSender(sender).setTarget(pl);

		// The speed is read back from the player and truncated to two decimals: 0.75f gives 7.5,
		// times 100 is 750, cast to int, divided by 100 is 7.5.
		Double nSpeed = (double) (int) ((double) (pl.getFlySpeed() * 10F) * 100D) / 100D;

		// Here "-s" silences both the sender's and the target's messages.
		if (!silent) {
			CMILC.info(this, sender, "feedback", snd, "[amount]", nSpeed);
			if (!pl.getName().equalsIgnoreCase(sender.getName()))
				CMILC.info(this, pl, "targetfeedback", snd, "[amount]", nSpeed);
		}

		return true;
	}

	/**
	 * Non-player senders such as the console get the full cap of 10, as do players with the
	 * wildcard flyspeed permission. Other players get the max value from their numbered flyspeed
	 * permissions, with 1 passed as the fallback.
	 */
	private static double maxSpeed(CommandSender sender) {
		if (!(sender instanceof Player)) {
			return 10;
		}
		return PermissionsManager.CMIPerm.command_flyspeed_$1.hasPermission(sender, "*") ? 10 : PermissionsManager.CMIPerm.command_flyspeed_$1.getPermissionInfo((Player) sender, "").getMaxValue(1D);
	}
}
