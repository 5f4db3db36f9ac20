/*
 * Walks a player's list of chunk coordinates in batches on the main server thread. Each chunk is
 * loaded, resent to the player if it lies outside the server view distance, then requested for
 * unload. loadRegionFile starts or resumes a scan, and loadChunk reschedules itself every 20
 * ticks. It stops when all chunks are checked, the scan stops running, or the player's entry
 * leaves Info. The action bar shows time left, and auto-speed tunes batch size from TPS.
 */
package com.Quarilor.CMI.Modules.ChunkPreview;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.ChunkPreviewInfo;

import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;

public class ChunkPreview {
    public ConcurrentHashMap<String, ChunkPreviewInfo> Info = new ConcurrentHashMap<String, ChunkPreviewInfo>();
    private CMI plugin;

    public ChunkPreview(CMI plugin) {
	this.plugin = plugin;
    }

    public void loadRegionFile(ChunkPreviewInfo info) {
	// A start time of 0 marks a fresh scan; a resumed scan keeps its start so time estimates cover
	// the whole run.
	if (info.getStartTime() == 0) {
	    info.setStartTime();
	    info.setShowInfo(System.currentTimeMillis());
	}
	loadChunk(info);
    }

    private void loadChunk(final ChunkPreviewInfo scan) {

	// Cancels any pending task for this scan so a repeated call does not leave two timers.
	Bukkit.getServer().getScheduler().cancelTask(scan.getScheduleId());

	scan.setscheduleId(Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
	    public void run() {
		// Removing the player's Info entry or clearing running stops the scan at its next run.
		if (!Info.containsKey(scan.getPlayerName()))
		    return;

		if (!scan.isRunning())
		    return;

		// Speed is the number of chunks handled per 20-tick run.
		for (int i = 0; i < scan.getSpeed(); i++) {
		    Chunk chunk = null;
		    int x = 0;
		    int z = 0;

		    // Read before addChunkCkecked, so Done counts chunks finished before this one.
		    int Done = scan.getChunkChecked();
		    int chunks = scan.getChunks().size();
		    if (scan.getChunks().size() == scan.getChunkChecked()) {
			scan.setRunning(false);
			Bukkit.getServer().getScheduler().cancelTask(scan.getScheduleId());
			if (scan.getPlayer().isOnline())
			    scan.getPlayer().sendMessage(plugin.getLM().getMessage("command.preview.info.Finished"));
			return;
		    }

		    x = scan.getChunks().get(scan.getChunkChecked()).getX();
		    z = scan.getChunks().get(scan.getChunkChecked()).getZ();
		    chunk = scan.getWorld().getChunkAt(x, z);
		    scan.addChunkCkecked();
		    if (scan.isMessages() && scan.getShowInfo() + 2000 < System.currentTimeMillis() && Done > 0) {
			scan.setShowRegionInfo(false);
			int left = chunks - Done;
			// Example: 100 chunks, Done 40, 60 s elapsed gives 1500 ms per chunk, 60 left, 90 s,
			// shown as 1 min 30 sec.
			long perChunk = (System.currentTimeMillis() - scan.getStartTime()) / Done;
			int RemainingTime = (int) ((left * perChunk) / 1000);
			int min = RemainingTime / 60;
			int sec = RemainingTime - min * 60;
			scan.setChunksCkeckedLast(Done);
			plugin.getActionBar().send(scan.getPlayer(), plugin.getLM().getMessage("command.preview.info.InfoShow", "[tps]",
			    String.format("%.2f", plugin.getLagMeter().getTPS()), "[left]", left, "[min]", min, "[sec]", sec, "[speed]", scan.getSpeed()));
			if (scan.isAutoSpeed()) {
			    // Above the soft cap the batch grows by 1; otherwise it shrinks by 2.
			    if (plugin.getLagMeter().getTPS() > plugin.getConfigManager().lfixSoftCap) {
				scan.setSpeed(scan.getSpeed() + 1);
			    } else {
				scan.setSpeed(scan.getSpeed() - 2);
			    }
			}

			scan.setShowInfo(System.currentTimeMillis());
		    }
		    if (chunk != null) {
			int viewDistance = Bukkit.getServer().getViewDistance();

			int XDistance = (scan.getPlayer().getLocation().getChunk().getX() - (chunk.getX()));
			int ZDistance = (scan.getPlayer().getLocation().getChunk().getZ() - (chunk.getZ()));
			// Chunks beyond the view distance are sent to the player explicitly
			if (((XDistance < 0 ? XDistance * -1 : XDistance) >= viewDistance || (ZDistance < 0 ? ZDistance * -1 : ZDistance) >= viewDistance)
			    && scan.getPlayer().isOnline()
			    && scan.getPlayer().getWorld().getName().equals(scan.getWorld().getName())) {
			    plugin.getNMS().resendChunk(chunk, scan.getPlayer());
			}

			// Unload is requested so scanned chunks do not stay loaded.
			chunk.getWorld().unloadChunkRequest(chunk.getX(), chunk.getZ());
		    }
		}
		// Queues the next batch about one second later.
		loadChunk(scan);
	    }
	}, 20L));
    }
}
