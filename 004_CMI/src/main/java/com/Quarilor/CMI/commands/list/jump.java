/*
 * Teleports a player onto the block they are looking at. The range comes from the numeric value of
 * the command_jump_$1 permission, or the teleport manager's default when there is none. The target
 * block is found by a sight trace, a safe spot near it is searched for asynchronously, and the
 * callback checks the world border before teleporting with the Jump type.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionInfo;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.Teleportations.CMITeleportType;
import com.Quarilor.CMI.Modules.Worlds.CMIWorld;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class jump implements Cmd {
    @Override
    public void getExtra(ConfigReader cfg) {
	cfg.get("tooFar", "&cNo block in sight or it's too far (max [max] blocks)");
    }

    @CAnnotation(info = "&eJump to target block", regVar = 0, consoleVar = 666, others = false)
    @Override
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	Player p = (Player) sender;
	PermissionInfo linfo = plugin.getPermissionsManager().getPermissionInfo(p, PermissionsManager.CMIPerm.command_jump_$1, 1000L);
	// A permission value of 50 gives a range of 50 blocks; with no permission info or no max value
	// the configured default is used.
	int maxDistance = linfo != null && linfo.getMaxValue() != null ? linfo.getMaxValue().intValue() : plugin.getTeleportManager().getJumpDefaultDistance();
	Block b = plugin.getUtilManager().getTargetBlock(p, maxDistance, false);
	// A null or air result means nothing solid was hit within range.
	if (b == null || b.getType().equals(Material.AIR)) {
	    CMILC.info(this, sender, "tooFar", "[max]", maxDistance);
	    return null;
	}

	// Adding 0.5 on X and Z centres the search start on the block instead of its corner.
	Location start = b.getLocation().clone().add(0.5, 0D, 0.5);

	// The callback runs once the search finishes, so perform returns true first and any result
	// message to the sender comes from inside the callback.
	plugin.getTeleportHandler().getSafeLocation(p, start, maxDistance, 1, false).thenAccept(feedback -> {
	    Location loc = feedback.getLocation();
	    if (loc != null && feedback.isGood()) {
		// The player keeps their current look direction after the jump.
		loc.setPitch(p.getLocation().getPitch());
		loc.setYaw(p.getLocation().getYaw());

		if (!new CMIWorld(loc.getWorld()).insideWorldBorder(loc)) {
		    CMILC.Information_BadArea.sendMessage(sender);
		    return;
		}

		plugin.getTeleportHandler().teleportPlayer(p, loc, true, CMITeleportType.Jump);
	    } else {
		// A failed search reports that no location was found; a good result without a location
		// reports the range limit instead.
		if (!feedback.isGood()) {
		    LC.info_nolocation.sendMessage(sender);
		} else {
		    CMILC.info(this, sender, "tooFar", "[max]", maxDistance);
		}
	    }
	});

	return true;
    }
}
