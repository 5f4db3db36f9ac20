/*
 * Reads, sets, toggles or browses a user's personal options. Arguments are matched loosely: the
 * first recognised option name, the last action word, an optional "-s", and any leftover word as
 * the player name. Without an option the option GUI opens. Reading a state needs no option
 * permission, but changing one requires the per-option permission.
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

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class options implements Cmd {

    private enum Actions {
	enable, disable, status, toggle, gui
    }
    
    @Override
    public void getExtra(ConfigReader l) {
        l.get("title", "{gcn}Options");
        l.get("state", "{gcn}State: {gcs}[state]");
        l.get("feedback", "{gcs}[description]{gcp}: {gcs}[state]");

        // Each option's description is replaced by its localized text under "option.<name>",
        // falling back to the current description.
        for (PlayerOption one : PlayerOption.values()) {
            one.setDesc(l.get("option." + one.name(), one.getDesc()));
        }

    }

    @Override
    @CAnnotation(priority = 40, others = true, args = "(playerName) (option) (enable/disable/toggle/status) (-s)", multiTab = "[playerName],[playerOption],!enable,!disable,!toggle,!status,-s"
	+ " !enable,[playerOption],!disable,!toggle,!status,!-s"
	+ " !enable,[playerOption],!disable,!toggle,!status,!-s "
	+ "!-s", regVar = { 0, 1, 2, 3, 4 }, consoleVar = { 1, 2, 3, 4 }, info = "Modify personal options", explanation = "Possible actions: visibleHolograms, shiftSignEdit, totemBossBar, bossBarCompass, tagSound, chatSpy, cmdSpy, signSpy, acceptingPM, acceptingTPA, acceptingMoney, chatbubble, pmsound, deathmessages")
    public Boolean perform(CMI plugin, final CommandSender sender, final String[] args) {

	PlayerOption option = null;
	Actions a = null;
	String name = null;
	boolean silent = false;
	
	for (String one : args) {
	    // Only the first option name is taken; a second one falls through and may end up as the
	    // player name.
	    if (option == null && (option = PlayerOption.get(one)) != null) {
		continue;
	    }

	    // Later action words override earlier ones, so "enable toggle" toggles.
	    if (one.equalsIgnoreCase("true") || one.equalsIgnoreCase("enable") || one.equalsIgnoreCase("enabled")) {
		a = Actions.enable;
		continue;
	    }

	    if (one.equalsIgnoreCase("false") || one.equalsIgnoreCase("disable") || one.equalsIgnoreCase("disabled")) {
		a = Actions.disable;
		continue;
	    }

	    if (one.equalsIgnoreCase("status")) {
		a = Actions.status;
		continue;
	    }

	    if (one.equalsIgnoreCase("toggle")) {
		a = Actions.toggle;
		continue;
	    }

	    if (one.equalsIgnoreCase("-s")) {
		silent = true;
		continue;
	    }
	    
	    // Any unmatched word becomes the name, and the last such word wins.
	    name = one;

	}

	// An option with no action means status; with neither, the GUI is used.
	if (a == null) {
	    if (option != null)
		a = Actions.status;
	    else
		a = Actions.gui;
	}

	CMIUser user = plugin.getUser(sender, name, this);

	if (user == null)
	    return null;

	// Without an option even an explicit action opens the GUI, so "/options enable" just shows it.
	if (option == null || a == Actions.gui) {
	    // A player sender views the GUI themselves; from console it opens for the target user's
	    // own player.
	    plugin.getPlayerOptionsManager().openOptionGUI(((sender instanceof Player) ? (Player) sender : user.getPlayer()), user);
	    return true;
	}

	if (a == Actions.status) {
	    Boolean status = user.getOptionState(option);
	    CMILC.info(this, sender, "feedback", "[description]", option.getDesc(), "[state]", status);
	    return true;
	}

	if (!PermissionsManager.CMIPerm.command_options_$1.hasPermission(sender, true, option.name()))
            return false;
	
	if (a == Actions.toggle) {
	    // Toggle writes the inverse of the state read just before.
	    user.setOptionState(option, !user.getOptionState(option));
	} else
	    user.setOptionState(option, a == Actions.enable ? true : false);

	// The reported state is read back after the write, so it shows what was stored.
	if (!silent)
	    CMILC.info(this, sender, "feedback", "[description]", option.getDesc(), "[state]", user.getOptionState(option));

	return true;
    }
}
