/*
 * Moves one player to another by force through the NMS layer. The name order can be swapped by the
 * teleport manager's switch setting. It refuses when both players are the sender, when the target
 * has teleports switched off without a bypass, or when the moving player carries blacklisted
 * items. An online player is teleported, on Folia on that player's own scheduler, while an offline
 * player has only their stored location changed. Its messages use the "tp" command's texts.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.PlayerOptions.PlayerOption;
import com.Quarilor.CMI.Modules.Teleportations.TeleportManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class tpo implements Cmd {
    @Override
    public void getExtra(ConfigReader c) {
    }

    @CAnnotation(
	    info = "Teleports to player's location by force",
	    args = "[playerName] (playerName)",
	    tab = {"allPlayerName", "playername"},
	    regVar = {1, 2},
	    consoleVar = 2,
	    others = true
	    )
    @Override
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	String targetName = null;
	String sourceName = null;

	if (!plugin.getTeleportManager().isSwitchTeleportPlaces()) {
	    for (String one : args) {
		if (targetName == null)
		    targetName = one;
		else
		    sourceName = one;
	    }
	} else {
	    // When switched, the first name is the player who moves and the second the destination.
	    // For example, "A B" moves A to B here, while the normal order moves B to A.
	    for (String one : args) {
		if (sourceName == null)
		    sourceName = one;
		else
		    targetName = one;
	    }
	    // With a single name under the switch, that name becomes the destination and the source is
	    // then resolved from the sender, matching the one-name form of the normal order.
	    if (targetName == null) {
		targetName = sourceName;
		sourceName = null;
	    }
	}

	Player target = plugin.getTarget(sender, targetName, this, false);
	Player source = plugin.getTarget(sender, sourceName, this);
	if (target == null || source == null) {
	    return null;
	}

	// A sender naming only themselves, or no one, would be sent to their own position, so that
	// case is refused.
	if (target.getName().equalsIgnoreCase(sender.getName()) && source.getName().equalsIgnoreCase(sender.getName())) {
	    CMILC.info("tp", sender, "notAllowed");
	    return null;
	}

	CMIUser user = plugin.getPlayerManager().getUser(target);
	if (user != null && !user.getOptionState(PlayerOption.acceptingTPA) && !PermissionsManager.CMIPerm.command_tptoggle_bypass.hasPermission(sender)) {
	    CMILC.info("tp", sender, "notAllowed");
	    return null;
	}

	if (plugin.getUtilManager().haveBlackListedItems(source, TeleportManager.TpAction.tp)) {
	    return null;
	}

	// A seated target gives a destination one block higher.
	Location loc = plugin.getAnimationManager().isSitting(target) ? target.getLocation().clone().add(0, 1, 0) : target.getLocation();

	if (source.isOnline()) {
	    if (Version.isFolia()) {
		// On Folia the teleport is queued on the source's entity scheduler, so its result isn't
		// checked and the message below is sent either way.
		CMIScheduler.runAtEntity(plugin, source, () -> {
		    plugin.getNMS().forceTeleport(source, loc);
		});
	    } else {
		// Off Folia the result is known at once, and a failed teleport ends the command without a
		// message.
		if (!plugin.getNMS().forceTeleport(source, loc))
		    return null;
	    }
	} else {
	    plugin.getNMS().setMiscLocation(source, loc);
	}

	// Source is set to the target here, so the message's source placeholders show the destination
	// player.
	Snd snd = new Snd().setSender(sender).setTarget(target).setSource(target);
	CMILC.info("tp", source, "feedback", snd, loc);
	return true;
    }
}
