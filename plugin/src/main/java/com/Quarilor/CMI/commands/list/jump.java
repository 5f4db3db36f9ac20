/*
 * Teleports the player to the block they are looking at. Reach comes from the player's jump
 * permission value, or the teleport manager default if there is none. A safe spot near that block
 * is searched asynchronously and checked against the world border before the teleport starts.
 * perform returns true as soon as the search is started, before any of the callbacks run.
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
	cfg.get("tooFar", "{gcd}No block in sight or it's too far (max {gcs}[max] {gcd}blocks)");
    }

    @Override
    @CAnnotation(regVar = 0, consoleVar = 666, others = false, info = "Jump to target block")
    public Boolean perform(CMI plugin, final CommandSender sender, String[] args) {
	final Player p = (Player) sender;

	PermissionInfo perm = plugin.getPermissionsManager().getPermissionInfo(p, PermissionsManager.CMIPerm.command_jump_$1, 1000L);

	// Example: a permission value of 50 gives a reach of 50 blocks, and the same number is shown
	// in the tooFar message.
	int dist = perm == null || perm.getMaxValue() == null ? plugin.getTeleportManager().getJumpDefaultDistance() : perm.getMaxValue().intValue();
	final Block b = plugin.getUtilManager().getTargetBlock(p, dist, false);

	// No block, or AIR, means nothing was hit within reach.
	if (b == null || b.getType().equals(Material.AIR)) {
	    CMILC.info(this, sender, "tooFar", "[max]", dist);
	    return null;
	}

        // The 0.5 offsets on X and Z aim at the centre of the block rather than its corner.
        plugin.getTeleportHandler().getSafeLocation(p, b.getLocation().clone().add(0.5, 0, 0.5), dist, 1, false).thenAccept(feeadback -> {
	    Location sloc = feeadback.getLocation();
	    // A result that is not good gives the no-location message. tooFar is sent only when the
	    // result is good but has no location.
	    if (sloc == null || !feeadback.isGood()) {
		if (!feeadback.isGood())
		    LC.info_nolocation.sendMessage(sender);
		else
		    CMILC.info(this, sender, "tooFar", "[max]", dist);
		return;
	    }

	    // Pitch and yaw are copied from the player so they keep facing the same way after the
	    // jump.
	    sloc.setPitch(p.getLocation().getPitch());
	    sloc.setYaw(p.getLocation().getYaw());

	    if (!new CMIWorld(sloc.getWorld()).insideWorldBorder(sloc)) {
		CMILC.Information_BadArea.sendMessage(sender);
		return;
	    }

            plugin.getTeleportHandler().teleportPlayer(p, sloc, false, CMITeleportType.Jump).thenAccept(feedback -> {

            });
        });

	return true;
    }

}
