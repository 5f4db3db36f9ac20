/*
 * Implements a command that moves one player (the mover) to another player's current location. The
 * arguments are split into destination and mover, in reversed order when the switch-places setting
 * is on. The request is refused if both targets are the sender, if the destination has teleports
 * toggled off and the sender lacks the bypass permission, or if the mover carries blacklisted
 * items. An online mover is teleported, an offline one has the location stored, and the mover then
 * gets feedback. getExtra supplies the default texts for the message keys that perform sends.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.FileHandler.ConfigReader;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.tp.Teleportations;
import com.Quarilor.CMI.Modules.tp.TpManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class tp implements Cmd {
    @Override
    public void getExtra(ConfigReader c) {
	c.get("feedback", "&eYou have been teleported to &3[sourceDisplayName] &elocation (&3[offon]&e).");
	c.get("bad.msg", "&cTeleport location is unsafe. [reason]");
	c.get("bad.extraMsg", "&eUse &6/tpbypass &eto bypass this. You have [time]");
	c.get("bad.lava", "&cLava");
	c.get("bad.void", "&cVoid");
	c.get("bad.suffocation", "&cSuffocation");
	c.get("bad.unknown", "&cUnknown");
	c.get("notAllowed", "&cCan't teleport to this player");
	c.get("prevented", "&cTeleportation have been prevented by another plugin");
    }

    @Override
    @CAnnotation(priority = 40, info = "&eTeleports to player's location", args = "[playerName] (playerName)", tab = { "playername", "playername" }, regVar = {
	1, 2 }, consoleVar = 2)
    public Boolean perform(CMI plugin, final CommandSender sender, final String[] args) {

	String first = null;
	String second = null;

	// In normal order the first argument is the destination and the last later argument is the
	// mover, so "tp A B" gives first=A and second=B.
	if (!plugin.getConfigManager().isTeleportSwitchPlaces()) {
	    for (String ar : args) {
		if (first == null) {
		    first = ar;
		} else {
		    second = ar;
		}
	    }
	} else {
	    // In switched order the first argument is the mover and the last later argument is the
	    // destination, so "tp A B" gives second=A and first=B.
	    for (String ar : args) {
		if (second == null) {
		    second = ar;
		} else {
		    first = ar;
		}
	    }

	    // A single argument is moved into first so that it is still the destination, leaving
	    // second null as in the normal branch.
	    if (first == null) {
		first = second;
		second = null;
	    }
	}

	Player to = plugin.getTarget(sender, first, this, false);
	Player from = plugin.getTarget(sender, second, this);

	if (to == null || from == null)
	    return true;

	// The request is refused only when destination and mover are both the sender.
	if (to.getName().equalsIgnoreCase(sender.getName())) {
	    if (from.getName().equalsIgnoreCase(sender.getName())) {
		plugin.info(this, sender, "notAllowed");
		return true;
	    }
	}

	CMIUser user = plugin.getPlayerManager().getUser(to);
	if (user != null)
	    if (user.isTeleportToggled() && !PermissionsManager.CMIPerm.command_tptoggle_bypass.hasPermission(sender)) {
		plugin.info(this, sender, "notAllowed");
		return true;
	    }

	if (plugin.getUtilManager().haveBlackListedItems(from, TpManager.TpAction.tp))
	    return true;

	Location location = to.getLocation();

	// A sitting destination's location is cloned and raised one block on Y.
	if (plugin.getAnimationManager().isSitting(to))
	    location = location.clone().add(0, 1, 0);

	if (from.isOnline()) {
	    // A false result from teleport ends the command without sending feedback.
	    if (!plugin.getTeleportations().teleport(sender, from, location, true, Teleportations.TeleportType.Tp))
		return true;
	} else {
	    // An offline mover cannot be teleported, so the location is written through the NMS layer.
	    plugin.getNMS().setMiscLocation(from, location);
	}

	Snd snd = new Snd().setSender(sender).setTarget(from).setSource(to);
	plugin.info(this, from, "feedback", snd, location);

	return true;
    }
}
