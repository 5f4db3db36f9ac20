/*
 * Grants or removes a player's ability to fly, toggling it when no true/false word is given. One
 * loop reads the arguments in any order. The words t/true/f/false set the state, "-s" mutes
 * messages only if the sender holds the silent permission, and any other word becomes the target
 * name. After the target resolves, fall distance is reset and flight is set. The user's Tfly value
 * is zeroed and, when enabling, flight charge is switched off, after which both sides are told
 * unless silenced.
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

public class fly implements Cmd {

	@Override
	public void getExtra(ConfigReader c) {
		// Default texts for the two messages sent by perform; [boolean] is replaced by the new
		// state.
		c.get("feedback", "{gcp}You have set fly to {gcs}[boolean]{gcp} for {gcs}[playerDisplayName]{gcp}.");
		c.get("targetFeedback", "{gcp}Your fly mode set to {gcs}[boolean]{gcp} by {gcs}[senderDisplayName]{gcp}.");
	}

	@Override
	@CAnnotation(info = "Set players fly true or false", args = "[playerName] (true/false) (-s)",
		tab = { "playername", "true%%false" },
		regVar = { 0, 1, 2, 3 },
		consoleVar = { 1, 2, 3 },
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
			// Every unrecognised word overwrites playerName, so with "bob amy true" the target is
			// amy.
			default:
				playerName = one;
				break;
			}
		}

		// With no name given, null is passed; a null result ends the command before anything
		// changes.
		Player pl = plugin.getTarget(sender, playerName, this);
		if (pl == null)
			return null;

		// No explicit state means toggle: a player currently allowed to fly gets false.
		if (state == null)
			state = !pl.getAllowFlight();

		// Fall distance is cleared first so a player losing flight mid-air does not carry over
		// distance already accumulated.
		pl.setFallDistance(0);
		pl.setAllowFlight(state);

		CMIUser user = plugin.getPlayerManager().getUser(pl);
		if (user != null) {
			user.setTfly(0L);
			if (state)
				user.getFlightCharge().setEnabled(false);
			// Only when the user is not online are the stored flight flags written, all three set
			// to the new state.
			if (!user.isOnline()) {
				user.setHadAllowFlight(state);
				user.setWasFlying(state);
				user.setFlying(state);
			}
		}
		plugin.save(pl);

		Snd snd = new Snd().setSender(sender).setTarget(pl);

		if (!silent)
			CMILC.info(this, sender, "feedback", snd, "[boolean]", state);
		// The target is messaged only when its name differs from the sender's ignoring case, so
		// using it on yourself gives one message.
		if (!pl.getName().equalsIgnoreCase(sender.getName()) && !silent)
			CMILC.info(this, pl, "targetFeedback", "[boolean]", state, snd);

		return true;
	}

}
