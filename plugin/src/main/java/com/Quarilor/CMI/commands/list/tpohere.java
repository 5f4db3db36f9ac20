/*
 * Forcibly pulls a target player to a source player's location, the source being the sender unless
 * a second name is given. It moves an online target through the NMS force teleport and sends the
 * sender and the target their messages. For an offline target it changes only the stored location.
 * Targets who have switched off teleport requests are refused unless the sender holds the toggle
 * bypass. All texts are borrowed from the "tphere" command.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.PlayerOptions.PlayerOption;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class tpohere implements Cmd {
    @Override
    public void getExtra(ConfigReader c) {
    }

    @CAnnotation(
	    info = "Teleports player to your location by force",
	    args = "[playerName] (playerName)",
	    tab = {"allPlayerName","playername"},
	    regVar = {1, 2},
	    consoleVar = 2,
	    others = true
	    )
    @Override
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	String targetName = null;
	String sourceName = null;

	// The first argument is the target and the second the source; later arguments overwrite the
	// source, so the last one counts.
	for (String one : args) {
	    if (targetName == null)
		targetName = one;
	    else
		sourceName = one;
	}

	Player target = plugin.getTarget(sender, targetName, this, false);
	Player source = plugin.getTarget(sender, sourceName, this);

	if (target == null || source == null) {
	    return null;
	}

	Snd snd = new Snd().setSender(sender).setTarget(target);

	snd.setSource(source);

	CMIUser user = plugin.getPlayerManager().getUser(target);
	if (!user.getOptionState(PlayerOption.acceptingTPA) && !PermissionsManager.CMIPerm.command_tptoggle_bypass.hasPermission(sender)) {
	    CMILC.info("tphere", sender, "notAllowed");
	    return null;
	}

	// Unlike tphere, no height offset is added for a seated or riding source.
	Location loc = source.getLocation();

	if (target.isOnline()) {
	    // The force teleport's result is not checked, so the success messages go out even if it
	    // fails.
	    plugin.getNMS().forceTeleport(user.getPlayer(), loc);
	    CMILC.info("tphere", sender, "feedback.online", snd, loc);
	    CMILC.info("tphere", target, "feedback.player", snd);
	} else {
	    plugin.getNMS().setMiscLocation(target, loc);
	    CMILC.info("tphere", sender, "feedback.offline", snd, loc);
	}

	return true;
    }
}
