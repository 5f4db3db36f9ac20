/*
 * Lets a player release the tamed animal they are looking at. The target entity must be Tameable
 * and tamed. Its owner is resolved by UUID, or by name if that lookup throws, and must equal the
 * sender unless the sender has the bypass permission. Releasing clears the owner and makes a
 * sitting pet stand. The error messages reuse giftpet's locale keys.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.UUID;

import net.Quarilor.CMILib.Entities.CMIEntityType;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Sittable;
import org.bukkit.entity.Tameable;

public class releasepet implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
	cfg.get("released", "{gcp}You have released {gcs}[type] {gcp}into wilderness!");
    }

    @Override
    @CAnnotation(info = "Release your tamed pet", args = "(-s)", tab = "-s", regVar = { 0, 1 }, consoleVar = { 666 }, others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	boolean silent = false;

	for (String arg : args) {
	    // "-s" is the only recognised argument, and it takes effect only when the sender has the
	    // silent permission; anything else is ignored.
	    switch (arg.toLowerCase()) {
		case "-s":
		    if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender)) {
			silent = true;
		    }
		    break;
		default:
		    break;
	    }
	}

	Entity ent = plugin.getUtilManager().getTargetEntity((Player) sender);
	if (ent == null) {
	    LC.info_lookAtEntity.sendMessage(sender);
	    return null;
	}

	if (!(ent instanceof Tameable)) {
	    // The notTameable, notTamed and notOwner texts come from giftpet's locale entries, not
	    // this command's.
	    CMILC.info(giftpet.class, sender, "notTameable");
	    return null;
	}

	CMIUser user = CMIUser.getUser((Player) sender);
	Tameable tameable = (Tameable) ent;

	if (!tameable.isTamed()) {
	    CMILC.info(giftpet.class, sender, "notTamed");
	    return null;
	}

	CMIUser owner = null;
	if (tameable.isTamed()) {
	    // If reading the owner's UUID throws, the owner is looked up by the owner's name instead.
	    try {
		UUID uuid = tameable.getOwner().getUniqueId();
		owner = plugin.getPlayerManager().getUser(uuid);
	    } catch (Exception e) {
		owner = plugin.getPlayerManager().getUser(tameable.getOwner().getName());
	    }
	}

	// With the bypass permission any tamed pet can be released. Without it, an owner that could
	// not be resolved counts as not the sender's.
	if (!PermissionsManager.CMIPerm.command_releasepet_bypass.hasPermission(sender) && (owner == null || !owner.equals(user))) {
	    CMILC.info(giftpet.class, sender, "notOwner");
	    return null;
	}

	// Clearing the owner is the release itself.
	tameable.setOwner(null);

	// Only pets that can sit are checked; a sitting one is set to stand.
	if (tameable instanceof Sittable) {
	    Sittable s = (Sittable) tameable;
	    if (s.isSitting()) {
		s.setSitting(false);
	    }

	}

	// Silent mode suppresses only the confirmation; the pet is released either way.
	if (!silent)
	    CMILC.info(this, sender, "released", "[type]", CMIEntityType.getRealNameByType(tameable.getType()));

	return true;
    }
}
