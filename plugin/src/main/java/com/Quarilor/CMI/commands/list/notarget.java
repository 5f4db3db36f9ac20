/*
 * Turns a user's no-mob-target option on, off, or to the opposite of its current state, then
 * reports the new state to the sender and, when it is someone else, to the target.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.PlayerOptions.PlayerOption;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.command.CommandSender;

public class notarget implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
	cfg.get("enabled", "{gcp}Monsters will no longer attack you!");
	cfg.get("disabled", "{gcp}Monsters will now attack you!");
    }

    @CAnnotation(
	    info = "Toggle no-mob target mode",
	    args = "(playerName) (true/false) (-s)",
	    tab = {"playername", "true%%false", "-s%%"},
	    explanation = {},
	    regVar = {0, 1, 2, 3},
	    consoleVar = {1, 2, 3},
	    others = true
    )
    @Override
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	int s = 0;
	String targetName = null;
	Boolean enable = null;

	for (String one : args) {
	    // Only "-s" is matched ignoring case; "true" and "false" must be lowercase, and any other
	    // word becomes the target name, with the last one winning.
	    switch (one.toLowerCase()) {
	    case "-s":
		if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender)) {
		    s = 1;
		}
		continue;
	    }

	    try {
		if (one.equals("true")) {
		    enable = true;
		    continue;
		}
		if (one.equals("false")) {
		    enable = false;
		    continue;
		}
	    } catch (NumberFormatException e) {
	    }

	    targetName = one;
	}

	CMIUser user = plugin.getUser(sender, targetName, this);

	if (user == null) {
	    return null;
	}
	// Offline users are refused before their option is read or changed.
	if (!user.isOnline()) {
	    LC.info_NotOnline.sendMessage(sender);
	    return null;
	}
	boolean current = user.getOptionState(PlayerOption.notarget);

	// With no true/false word, the option is flipped from its current state.
	if (enable == null) {
	    enable = (!current);
	}
	user.setOptionState(PlayerOption.notarget, enable);

	if (s == 0) {
	    if (enable) {
		CMILC.info(this, sender, "enabled");
		if (!user.getName().equals(sender.getName()))
		    CMILC.info(this, user, "enabled");
	    } else {
		CMILC.info(this, sender, "disabled");
		if (!user.getName().equals(sender.getName()))
		    CMILC.info(this, user, "disabled");
	    }
	}
	return true;
    }
}
