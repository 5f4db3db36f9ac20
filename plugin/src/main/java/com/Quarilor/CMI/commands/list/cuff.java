/*
 * Sets or clears the cuffed state of another player, online or offline, and reports the change to
 * both sides unless silenced. Arguments are scanned for a silent flag, an explicit true/false
 * state and a player name. The user is then resolved, and self-targeting and bypass-protected
 * users are refused. The new state is saved for offline users.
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

public class cuff implements Cmd {

	@Override
	public void getExtra(ConfigReader cfg) {
		cfg.get("noChat", "{gcw}All your actions are suspended. You can't chat.");
		cfg.get("noCommand", "{gcw}You cant use commands while suspended. {gcp}Allowed: {gcs}/msg, /r, /tell");
		cfg.get("cuffed", "{gcs}[playerDisplayName] {gcp}cuffed");
		cfg.get("unCuffed", "{gcs}[playerDisplayName] {gcp}uncuffed");
		cfg.get("free", "{gcp}You are free now");
		cfg.get("gotCuffed", "{gcp}You have been cuffed");
		cfg.get("cuffedInfo", "{gcp}You are cuffed");
		cfg.get("cantCuff", "&cYou can't cuff this player!");
	}

	@Override
	@CAnnotation(info = "Suspends players actions", args = "[playername] (true/false) (-s)", multiTab = "[playername] true,false -s", regVar = { 1, 2, 3 }, consoleVar = { 1, 2, 3 }, alias = true, customAlias = {
			"!+false:uncuff", "freeze" }, modules = "cuffed", others = false)
	public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

		boolean state = true;
		String player = null;
		boolean silent = false;

		// Any argument other than -s, true or false is taken as the player name, with the last one
		// winning. The state defaults to true, so a bare name cuffs. The -s flag is always
		// consumed but only silences output when the sender holds the silent permission.
		for (String one : args) {
			switch (one.toLowerCase()) {
			case "-s":
				if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
					silent = true;
				continue;
			}

			if (one.equalsIgnoreCase("true")) {
				state = true;
			} else if (one.equalsIgnoreCase("false")) {
				state = false;
			} else {
				player = one;
			}

		}

		CMIUser user = plugin.getUser(sender, player, this, false);
		if (user == null)
			return null;

		if (user.getName().equals(sender.getName())) {
			CMILC.info(this, sender, "cantCuff");
			return null;
		}

		// A user holding the bypass permission is released if already cuffed, and the sender is
		// still told the cuff failed.
		if (user.hasPermission(PermissionsManager.CMIPerm.command_cuff_bypass)) {
			if (user.isCuffed()) {
				user.setCuffed(false);
			}
			CMILC.info(this, sender, "cantCuff");
			return null;
		}

		Snd send = new Snd().setSender(sender).setTarget(user);

		user.setCuffed(state);

		if (!silent) {
			if (state) {
				CMILC.info(this, sender, "cuffed", send);
				if (user.isOnline()) {
					CMILC.info(this, user, "gotCuffed");
				}
			} else {
				CMILC.info(this, sender, "unCuffed", send);
				if (user.isOnline()) {
					CMILC.info(this, user, "free");
				}
			}
		}
		// Persists the changed state when the user is not online.
		user.saveIfOffline();
		return true;
	}
}
