/*
 * Sends one player to the location saved for them by the teleport handler as a bad (unsafe)
 * teleport, skipping the usual checks. The target comes from the argument or the sender. It
 * reports when no such location is saved or the player is offline. The teleport completes
 * asynchronously, and its result picks the message sent.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;

public class tpbypass implements Cmd {
    @Override
    public void getExtra(ConfigReader c) {
	c.get("noSavedTp", "{gcw}There is no saved bad teleport locations");
	c.get("feedback", "{gcp}Teleported to unsafe location");
    }


    @CAnnotation(
	    info = "Bypass teleportation to unsafe location",
	    args = "(playername)",
	    tab = "playername",
	    regVar = {0,1},
	    consoleVar = 1
	    )
    @Override
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	String targetName = null;

	// Only the last argument counts as the target name; with none, the name stays null and
	// getTarget resolves it from the sender.
	for (String one : args) {
	    targetName = one;
	}

	Player target = plugin.getTarget(sender, targetName, this);
	if (target == null)
	    return null;

	Location bl = plugin.getTeleportHandler().getBadTeleport(target.getUniqueId());
	if (bl == null) {
	    CMILC.info(this, sender, "noSavedTp");
	    return null;
	}

	if (!target.isOnline()) {
	    net.Quarilor.CMILib.Locale.LC.info_NoPlayer.sendMessage(sender);
	    return null;
	}

	// The teleport returns a future, so the message is sent when it completes and may come after
	// perform has already returned true.
	plugin.getTeleportHandler().teleportPlayer(target, bl, PlayerTeleportEvent.TeleportCause.COMMAND, false).thenAccept(feedback -> {
	    Snd snd = new Snd().setSender(sender).setTarget(target);

	    // A failed teleport shows the handler's own reason instead of the success line.
	    if (!feedback.isSuccess()) { // Send specific error
		feedback.showFeedbackMessage(sender, target);
		return;
	    }
	    CMILC.info(this, sender, "feedback", snd, bl);
	});

	return true;
    }
}
