/*
 * Handles a command that shows or hides a player's boss bar compass, and refuses it when the
 * feature is off in the config. Arguments in any order pick the state, the target player and
 * silent mode. Without a state word it flips the current one, then reports the result unless
 * silenced and queues the user for a delayed save.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import org.bukkit.command.CommandSender;

public class togglecompass implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	// The keys are the ones perform passes to plugin.info.
	c.get("ToggleOff", "&eBoss bar compass got disabled");
	c.get("ToggleOn", "&6Boss bar compass got enabled");
    }

    @Override
    @CAnnotation(priority = 40, info = "&eShow or hide compass bossbar", args = "(playerName) (enable/disable) (-s)", multiTab = "[playerName],!enable,!disable,-s !enable,!disable,!-s !-s"
	, regVar = { 0, 1, 2 }, consoleVar = { 1, 2 }, modules = "bossbarcompass", others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	if (!plugin.getConfigManager().isBossBarCompassEnabled()) {
	    plugin.sendMessage(sender, LC.info_FeatureNotEnabled);
	    return null;
	}

	Boolean enable = null;
	String player = null;
	boolean silent = false;

	// A later state word overrides an earlier one, and any unrecognized word replaces the player
	// name, so the last one wins.
	for (String one : args) {
	    if (one.equalsIgnoreCase("true") || one.equalsIgnoreCase("enable") || one.equalsIgnoreCase("enabled")) {
		enable = true;
	    } else if (one.equalsIgnoreCase("false") || one.equalsIgnoreCase("disable") || one.equalsIgnoreCase("disabled")) {
		enable = false;
	    } else if (one.equalsIgnoreCase("-s")) {
		silent = true;
	    } else {
		player = one;
	    }
	}

	CMIUser user = plugin.getUser(sender, player, this);
	if (user == null)
	    return null;

	if (enable == null) {
	    user.setToggledOffBBCompass(!user.isToggledOffBBCompass());
	} else {
	    // The stored flag means hidden, so "enable" stores false.
	    user.setToggledOffBBCompass(!enable);
	}

	if (!silent) {
	    if (user.isToggledOffBBCompass())
		plugin.info(this, sender, "ToggleOff");
	    else
		plugin.info(this, sender, "ToggleOn");
	}

	user.addForDelayedSave();
	return true;
    }

}
