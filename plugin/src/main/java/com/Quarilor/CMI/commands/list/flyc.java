/*
 * Switches a user's flight charge mode, toggling when no state word is given. Arguments are parsed
 * in one pass: state words, a permission-gated "-s", and a name where the last unrecognised word
 * wins. The user is resolved first and auto-recharged, and the command stops if charge is still
 * zero or less. Otherwise allow-flight and charge mode are set to the same state, the user is
 * queued for a delayed save and the player saved.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class flyc implements Cmd {

	@Override
	public void getExtra(ConfigReader c) {
		c.get("feedback", "{gcp}You have set fly charge mode to {gcs}[boolean]{gcp} for {gcs}[playerDisplayName]{gcp}.");
		c.get("targetFeedback", "{gcp}Your fly charge mode set to {gcs}[boolean]{gcp} by {gcs}[senderDisplayName]{gcp}.");
		c.get("targetFeedbackSelf", "{gcp}Your fly charge mode set to {gcs}[boolean]");
		c.get("noCharge", "{gcp}Flight charge is depleted");
	}

	@Override
	@CAnnotation(info = "Toggle flight charge mode", args = "(playerName) (true/false) (-s)",
		tab = { "playername", "true%%false" },
		regVar = { 0, 1, 2, 3 },
		consoleVar = { 1, 2, 3 },
		modules = "flightcharge",
		others = true)
	public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

		boolean silent = false;
		String playerName = null;
		Boolean state = null;

		for (String one : args) {
			switch (one.toLowerCase()) {
			case "t":
			case "true":
				state = true;
				break;
			case "f":
			case "false":
				state = false;
				break;
			case "-s":
				if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
					silent = true;
				break;
			default:
				playerName = one;
				break;
			}
		}

		// This resolves a CMIUser rather than a Player; a null result ends the command with null.
		CMIUser user = plugin.getUser(sender, playerName, this);
		if (user == null)
			return null;

		// Recharge runs before the check so charge regained since the last update counts toward
		// the zero test.
		plugin.getFlightChargeManager().autorecharge(user);

		// With charge at 0 or below, both enabling and disabling are refused; noCharge goes to the
		// target user, not the sender.
		if (user.getFlightCharge().getCharge() <= 0) {
			CMILC.info(this, user, "noCharge");
			return null;
		}

		Player pl = user.getPlayer();

		// The toggle reads the player's allow-flight flag, not whether charge mode is currently
		// enabled.
		if (state == null)
			state = !pl.getAllowFlight();

		pl.setAllowFlight(state);
		user.getFlightCharge().setEnabled(state);
		user.addForDelayedSave();
		plugin.save(pl);

		Snd snd = new Snd().setSender(sender).setTarget(pl);

		// Self-targeting sends only targetFeedbackSelf and returns early.
		if (pl.getName().equalsIgnoreCase(sender.getName())) {
			CMILC.info(this, sender, "targetFeedbackSelf", snd, "[boolean]", state);
			return true;
		} else
			CMILC.info(this, sender, "feedback", snd, "[boolean]", state);
		// "-s" only suppresses the target's message; the sender's feedback above is always sent.
		if (!silent)
			CMILC.info(this, pl, "targetFeedback", "[boolean]", state, snd);
		return true;
	}
}
