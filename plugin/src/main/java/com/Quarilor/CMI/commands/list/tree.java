/*
 * Grows a tree of a chosen type at the block the target player is looking at. Arguments give an
 * optional tree type and an optional "-p:" target, and the type falls back to BIRCH. A synthetic
 * BlockPlaceEvent lets any listener veto the spot before World.generateTree runs. The result is
 * then reported with the tree's display name.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIEvent;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.Container.CMITreeType;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.TreeType;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;

public class tree implements Cmd {
    @Override
    public void getExtra(ConfigReader c) {
	// "[tree]" in both messages is replaced by the tree name that perform passes in.
	c.get("feedback", "{gcs}[tree] {gcp}spawned.");
	c.get("cantSpawn", "{gcw}Cant spawn ({gcs}[tree]{gcw}) on this block.");
    }

    @SuppressWarnings("deprecation")
    @Override
    @CAnnotation(info = "Spawn tree where you are looking", args = "(TreeType) (-p:[playerName])", regVar = { 0, 1, 2 }, tab = "treeType", consoleVar = { 1, 2 }, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	TreeType tType = null;
	CMITreeType t = null;
	String p = null;

	// Only the first argument that resolves to a tree type sets it; after that, type lookup is
	// skipped. A later "-p:" overrides an earlier one, and any other word is ignored.
	for (String string : args) {
	    if (tType == null) {
		t = CMITreeType.getType(string);
		if (t != null) {
		    tType = t.getType();
		}
		if (tType != null)
		    continue;
	    }
	    if (string.startsWith("-p:")) {
		p = string.substring("-p:".length());
		continue;
	    }
	}

	if (tType == null) {
	    // With no recognised type, t stays null, so the reported name is the lowercase enum name,
	    // "birch".
	    tType = TreeType.BIRCH;
	}

	Player player = plugin.getTarget(sender, p, this);

	if (player == null) {
	    return null;
	}

	Block block = plugin.getUtilManager().getTargetBlock(player, 50);

	// Any listener that cancels this placement stops the tree, and the player sees the
	// protected-area message.
	BlockPlaceEvent event = CMIEvent.placeBlockEvent(block, player);

	Bukkit.getServer().getPluginManager().callEvent(event);
	if (event.isCancelled()) {
	    LC.info_protectedArea.sendMessage(player);
	    return null;
	}
	Location loc = block.getLocation().clone();

	// Snow, flowers and long grass are cleared so the tree grows in their space. On any other
	// block the tree starts one block above it, so looking at ground puts the trunk on top of it.
	switch (loc.getBlock().getType().toString()) {
	case "SNOW":
	case "DOUBLE_PLANT":
	case "RED_ROSE":
	case "YELLOW_FLOWER":
	case "LONG_GRASS":
	    loc.getBlock().setType(Material.AIR);
	    break;
	default:
	    loc = loc.add(0, 1, 0);
	    break;
	}

	// generateTree reports false when the tree cannot grow there, and perform still returns true
	// after the cantSpawn message.
	if (player.getWorld().generateTree(loc, tType)) {
	    CMILC.info(this, sender, "feedback", "[tree]", (t == null ? tType.name().toLowerCase() : t.getName()));
	} else {
	    CMILC.info(this, sender, "cantSpawn", "[tree]", (t == null ? tType.name().toLowerCase() : t.getName()));
	}
	return true;
    }
}
