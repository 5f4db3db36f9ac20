/*
 * Each job's repeating task checks on every run that it is still its player's entry in LFInfo,
 * still running and its player online, and cancels itself otherwise. A newer job put in LFInfo for
 * the same player therefore stops the older one on that job's next run. When WorldInfo reports all
 * chunks checked, the job removes itself and tells the player it has finished.
 */
package com.Quarilor.CMI.Modules.LightFix;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Region.CMIRegion;
import com.Quarilor.CMI.Modules.Region.WorldInfo;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.Quarilor.CMILib.ActionBar.CMIActionBar;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;

/**
 * Light fix jobs, one per player: each goes through its area's chunks a batch a second on the
 * main thread and sends every chunk to the player again, with its light worked out anew.
 */
public class LightFixManager {
    public ConcurrentHashMap<UUID, LightFixInfo> LFInfo = new ConcurrentHashMap<UUID, LightFixInfo>();
    private final CMI plugin;

    public LightFixManager(CMI plugin) {
	this.plugin = plugin;
    }

    public void start(LightFixInfo info) {
	// Cancels any task the job already has, so starting it again never leaves two tasks working on
	// one job.
	Bukkit.getScheduler().cancelTask(info.getScheduleId());
	info.setscheduleId(Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> step(info), 20L, 20L));
    }

    private void step(LightFixInfo info) {
	if (LFInfo.get(info.getPlayer().getUniqueId()) != info || !info.isRunning() || !info.getPlayer().isOnline()) {
	    Bukkit.getScheduler().cancelTask(info.getScheduleId());
	    return;
	}
	WorldInfo ri = info.getRI();
	for (int i = 0; i < info.getSpeed(); i++) {
	    CMIRegion next = ri.getNextChunkLoc(true);
	    if (next == null) {
		// A null chunk before all are checked just uses up this slot of the batch, and the loop
		// goes on.
		if (!ri.allChecked())
		    continue;
		info.setRunning(false);
		Bukkit.getScheduler().cancelTask(info.getScheduleId());
		// Removes the entry only if it is still this job, so a newer job for the same player is
		// kept.
		LFInfo.remove(info.getPlayer().getUniqueId(), info);
		CMILC.info("lfix", info.getPlayer(), "Finished");
		return;
	    }
	    ri.addLastChecked();
	    info.addChunkCkecked();
	    Chunk chunk = ri.getWorld().getChunkAt(next.getX(), next.getZ());
	    plugin.getNMS().resendChunk(chunk, info.getPlayer());
	}
	if (info.isMessages() && info.getShowInfo() + 2000L < System.currentTimeMillis()) {
	    long left = ri.getLeftToScan();
	    long perChunk = (System.currentTimeMillis() - info.getStartTime()) / Math.max(1, info.getChunkChecked());
	    // For example, 60 chunks done in 120000 ms gives 2000 ms each; with 300 left, 300 * 2000 /
	    // 1000 = 600 s, shown as 10 min 0 sec.
	    int remaining = (int) (left * perChunk / 1000L);
	    CMIActionBar.send(info.getPlayer(), CMILC.getIM("lfix", "InfoShow", "[tps]", String.format("%.2f", plugin.getLagMeter().getTPS()), "[left]", left, "[min]", remaining / 60,
		"[sec]", remaining % 60, "[speed]", info.getSpeed()));
	    // Above the soft cap TPS the batch grows by one chunk; otherwise it shrinks by two, so it
	    // backs off faster than it speeds up.
	    if (info.isAutoSpeed())
		info.setSpeed(plugin.getLagMeter().getTPS() > plugin.getConfigManager().lfixSoftCap ? info.getSpeed() + 1 : info.getSpeed() - 2);
	    info.setShowInfo(System.currentTimeMillis());
	}
    }
}
