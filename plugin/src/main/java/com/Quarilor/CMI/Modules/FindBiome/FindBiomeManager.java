/*
 * Searches a world chunk by chunk for a requested biome on a player's behalf and teleports the
 * player to the first match. start keeps one search per player UUID in the shared map, cancelling
 * and replacing any earlier one. loadChunk then schedules an asynchronous task one tick later that
 * checks a batch of chunks and reschedules itself until it finds a match, runs out of chunks, or
 * is stopped. Each run first checks both the map entry and the running flag, so removing the entry
 * or clearing the flag halts the loop.
 */
package com.Quarilor.CMI.Modules.FindBiome;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Modules.Region.CMIRegion;
import com.Quarilor.CMI.Modules.Region.WorldInfo;
import com.Quarilor.CMI.Modules.tp.Teleportations;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Biome;
import org.bukkit.entity.Player;

public class FindBiomeManager {
    /**
     * Concurrent map because the asynchronous task removes entries while commands may call start
     * or stop.
     */
    public ConcurrentHashMap<UUID, FindBiomeInfo> FindBiomeInfo = new ConcurrentHashMap<UUID, FindBiomeInfo>();
    private CMI plugin;

    public FindBiomeManager(CMI plugin) {
	this.plugin = plugin;
    }

    /**
     * Returns false when the player has no search. The entry stays in the map, but the cancelled
     * task and the cleared flag keep it from scanning further.
     */
    public boolean stop(Player p) {
	if (FindBiomeInfo.containsKey(p.getUniqueId())) {
	    FindBiomeInfo stopping = FindBiomeInfo.get(p.getUniqueId());
	    stopping.setRunning(false);
	    Bukkit.getServer().getScheduler().cancelTask(stopping.getScheduleId());
	    return true;
	}
	return false;
    }

    public void start(FindBiomeInfo fi) {

	if (FindBiomeInfo.containsKey(fi.getPlayer().getUniqueId())) {
	    FindBiomeInfo tmp = FindBiomeInfo.remove(fi.getPlayer().getUniqueId());
	    tmp.setRunning(false);
	    Bukkit.getServer().getScheduler().cancelTask(tmp.getScheduleId());
	}

	FindBiomeInfo.put(fi.getPlayer().getUniqueId(), fi);

	// A zero start time marks a fresh search. A resumed one keeps its original start, so the time
	// estimate stays based on all chunks checked.
	if (fi.getStartTime() == 0L) {
	    fi.setStartTime();
	    fi.setShowInfo(System.currentTimeMillis());
	}

	loadChunk(fi);
    }

    private void loadChunk(FindBiomeInfo scan) {

	// Cancels any pending task before storing the new id, so only one task per search is queued.
	Bukkit.getServer().getScheduler().cancelTask(scan.getScheduleId());

	scan.setscheduleId(Bukkit.getServer().getScheduler().scheduleAsyncDelayedTask(plugin, new Runnable() {
	    @Override
	    public void run() {

		if (!FindBiomeInfo.containsKey(scan.getPlayer().getUniqueId()))
		    return;
		if (!scan.isRunning())
		    return;

		// Checks up to getSpeed chunks per run.
		for (int i = 0; i < scan.getSpeed(); i++) {
		    WorldInfo ri = scan.getRI();

		    CMIRegion nextChunk = ri.getNextChunkLoc(true);
		    ri.addLastChecked();

		    // No chunks left to check: the search ends and reports how many chunks were scanned.
		    if (ri.allChecked()) {
			scan.setRunning(false);
			Bukkit.getServer().getScheduler().cancelTask(scan.getScheduleId());
			FindBiomeInfo.remove(scan.getPlayer().getUniqueId());
			if (scan.getPlayer().isOnline())
			    scan.getPlayer().sendMessage(plugin.getLM().getMessage("command.findbiome.info.cantFindBiome", "[amount]", scan.getRI().getTotalChunks()));
			return;
		    }

		    if (nextChunk != null) {

			// Samples the biome at block (8, 8), the centre of the chunk.
			Biome biome = scan.getRI().getWorld().getEmptyChunkSnapshot(nextChunk.getX(), nextChunk.getZ(), true, false).getBiome(8, 8);

			// Shows progress at most once every 2000 ms, and only when messages are enabled.
			if (scan.isMessages() && scan.getShowInfo() + 2 * 1000L < System.currentTimeMillis()) {
			    scan.setShowRegionInfo(false);

			    long a = ri.getLastChecked();
			    Long b = ri.getLeftToScan();

			    // The elapsed time is taken as a double, so fractions are kept: 10000 ms over 500
			    // chunks gives 20 ms per chunk, and 3000 chunks left gives 60000 ms.
			    double time = (double) (System.currentTimeMillis() - scan.getStartTime()) / a;

			    double left = time * b;

			    plugin.getActionBar().send(scan.getPlayer(),
				plugin.getLM().getMessage("command.findbiome.info.infoShow",
				"[tps]",
				String.format("%.2f", plugin.getLagMeter().getTPS()),
				"[left]",
				b,
				"[time]",
				plugin.getTimeManager().to24hourShort(Long.valueOf((long) left)),
				"[speed]",
				scan.getSpeed())

			    );

			    // Adjusts the batch size at each progress update. Above the soft cap, 300 becomes
			    // 400. Below it, 1200 drops to 700, and 300 falls to 1 because 300 - 500 is
			    // negative.
			    if (plugin.getLagMeter().getTPS() > plugin.getConfigManager().scanSoftCap)
				scan.setSpeed(scan.getSpeed() + 100);
			    else if (scan.getSpeed() - 500 >= 0)
				scan.setSpeed(scan.getSpeed() - 500);
			    else
				scan.setSpeed(1);

			    scan.setShowInfo(System.currentTimeMillis());
			}

			if (biome.equals(scan.getBiome()) && scan.getPlayer().isOnline()) {

			    // Chunk coordinates times 16 plus 8 give the block centre: chunk (3, -2) gives x
			    // 56, z -24 at y 64, before getTopLocation picks the surface.
			    Location loc = new Location(scan.getRI().getWorld(), nextChunk.getX() * 16 + 8, 64D, nextChunk.getZ() * 16 + 8);

			    // Skip matches that are already close to the player
			    if (loc.getWorld().equals(scan.getPlayer().getWorld()) && loc.distance(scan.getPlayer().getLocation()) < plugin.getViewRange(null) * 16 / 2)
				continue;

			    scan.setRunning(false);
			    Bukkit.getServer().getScheduler().cancelTask(scan.getScheduleId());
			    FindBiomeInfo.remove(scan.getPlayer().getUniqueId());
			    if (scan.getPlayer().isOnline()) {
				plugin.getTeleportations().teleport(scan.getPlayer(), plugin.getTeleportations().getTopLocation(loc), false, Teleportations.TeleportType.Biome);
				scan.getPlayer().sendMessage(plugin.getLM().getMessage("command.findbiome.info.teleportedTo", "[biome]", biome.name().toLowerCase()));
			    }
			    return;
			}
		    }
		}
		// No match in this batch, so the next batch is queued one tick later.
		loadChunk(scan);
	    }
	}, 1L));
    }
}
