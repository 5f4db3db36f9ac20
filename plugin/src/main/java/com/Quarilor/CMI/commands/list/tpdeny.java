/*
 * Denies a pending teleport request for the player who runs the command, optionally picking the
 * request by the other player's name. The teleport manager finds the request and records a block
 * for it. The denying player is always told, and the offerer is told unless the request came from
 * a tpaall.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Teleportations.TeleportManager;
import com.Quarilor.CMI.Modules.Teleportations.TpInfo;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class tpdeny implements Cmd {
    @Override
    public void getExtra(ConfigReader c) {
	c.get("noRequest", "{gcp}You have no active teleportation requests!");
	c.get("youDenied", "{gcp}Your teleportation request was denied!");
	c.get("denied", "{gcs}[senderDisplayName] {gcp}denied your request.");
    }

    @CAnnotation(
	    info = "Deny teleport request",
	    args = "(playerName)",
	    tab = "playername",
	    regVar = {0,1},
	    consoleVar = 666
	    )
    @Override
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	// The sender is cast straight to Player, so this path assumes a player sender.
	Player cp = (Player) sender;

	Player with = null;

	if (args.length > 0) {
	    // An absent or offline name leaves this null, and getTeleportInfo then chooses which
	    // request applies.
	    with = CMIUser.getOnlinePlayer(args[0], true);
	}

	TpInfo tp = plugin.getTeleportManager().getTeleportInfo(cp, with);

	if (tp == null) {
	    CMILC.info(this, sender, "noRequest");
	    return null;
	}

	plugin.getTeleportManager().addTpBlock(cp, tp);

	Snd snd = new Snd().setSender(sender).setTarget(with);

	CMILC.info(this, cp, "youDenied");

	// A tpaall request skips telling the offerer, so one tpaall sender gets no notice for each
	// player who denies.
	if (tp.getAction() != TeleportManager.TpAction.tpaall) {
	    CMILC.info(this, tp.getWhoOffers(), "denied", snd);
	}

	return true;
    }
}
