/*
 * Queues chunks in square rings around the player's chunk for sending to that player, from an
 * inner ring out to a given range of at most 32. The rings are collected into a chunk-preview
 * record together with the player, world, start time and running state. The record replaces any
 * earlier one stored under the player's name, cancelling that one's scheduled task, and is then
 * passed to the preview manager to load region files. Servers on 1.18 R1 or newer are refused.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.ChunkInfo;
import com.Quarilor.CMI.Containers.ChunkPreviewInfo;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.ActionBar.CMIActionBar;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class preview implements Cmd {

    @Override
    public void getExtra(ConfigReader r) {
	r.get("NoMore", "{gcp}Range can't be more than 32 chunks. Changed to maximum allowed.");
	r.get("startSending", "{gcp}Found {gcs}[amount] {gcp}chunks to send. Starting!");
	r.get("InfoShow", "{gcp}TPS: {gcs}[tps] {gcp}Left {gcs}[left] {gcp}({gcs}[min]m:[sec]s{gcp}) Speed: {gcs}[speed]");
	r.get("Finished", "{gcp}Finished. It can take some extra time to load all chunks on your side.");
    }

    @Override
    @CAnnotation(priority = 285, info = "Load chunk for given range", args = "[range] (innerrange)", tab = { "doubleViewRange", "ViewRange" }, explanation = {}, regVar = {
	1, 2 }, consoleVar = 666, alias = true, others = false)
    public Boolean perform(CMI plugin, final CommandSender sender, String[] args) {

	if (Version.isCurrentEqualOrHigher(Version.v1_18_R1)) {
	    LC.info_versionNotSupported.sendMessage(sender);
	    return null;
	}

	// The sender is cast straight to a player.
	Player p = (Player) sender;

	ChunkPreviewInfo cpi = new ChunkPreviewInfo();

	int range = -1;

	try {
	    // A range is required; a non-integer ends the command with a hint.
	    range = Integer.parseInt(args[0]);
	} catch (NumberFormatException e) {
	    LC.info_UseInteger.sendMessage(sender);
	    return null;
	}

	if (range > 32) {
	    range = 32;
	    CMILC.info(this, sender, "NoMore");
	}

	if (range < 0)
	    return false;

	// Made exclusive for the ring loop, so a range of 5 still walks ring 5.
	range++;

	int innerRange = -1;
	if (args.length == 2) {
	    try {
		innerRange = Integer.parseInt(args[1]);
	    } catch (NumberFormatException e) {
		LC.info_UseInteger.sendMessage(sender);
		return null;
	    }
	}

	// A missing or out-of-range inner ring falls back to the server view distance; if that is not
	// below the incremented range, no rings are added and zero chunks are queued.
	if (innerRange < 0 || innerRange > 32)
	    innerRange = Bukkit.getViewDistance();

	Chunk c = p.getLocation().getChunk();

	cpi.setRange(range);

	int x = c.getX();
	int z = c.getZ();

	// Walk each ring of chunks around the player's chunk
	for (int rangeL = innerRange; rangeL < range; rangeL++) {
	    // Each ring of radius r is the top row, then right column, bottom row and left column,
	    // without repeating corners, giving 8r chunks; radius 1 gives 3+2+2+1 = 8, and radius 0
	    // adds only the centre chunk.
	    for (int i = x - rangeL; i <= x + rangeL; i++) {
		cpi.addChunk(new ChunkInfo(i, z + rangeL));
	    }
	    for (int i = z + rangeL - 1; i >= z - rangeL; i--) {
		cpi.addChunk(new ChunkInfo(x + rangeL, i));
	    }
	    for (int i = x + rangeL - 1; i >= x - rangeL; i--) {
		cpi.addChunk(new ChunkInfo(i, z - rangeL));
	    }
	    for (int i = z - rangeL + 1; i <= z + rangeL - 1; i++) {
		cpi.addChunk(new ChunkInfo(x - rangeL, i));
	    }
	}

	int size = cpi.getChunks().size();

	CMIActionBar.send(p, CMILC.getIM(this, "startSending", "[amount]", size));

	cpi.setPlayer(p);
	cpi.setWorld(p.getWorld());
	cpi.setStartTime();
	cpi.setRunning(true);
	cpi.setShowInfo(System.currentTimeMillis());

	// A preview already running for this player has its task cancelled before its entry is
	// replaced.
	if (plugin.getChunkPreviewManager().Info.containsKey(p.getName())
	    && plugin.getChunkPreviewManager().Info.get(p.getName()).getScheduleTask() != null) {
	    plugin.getChunkPreviewManager().Info.get(p.getName()).getScheduleTask().cancel();
	}

	plugin.getChunkPreviewManager().Info.put(p.getName(), cpi);

	plugin.getChunkPreviewManager().loadRegionFile(cpi);

	return true;
    }
}
