package com.Quarilor.CMI.Modules.UnloadChunks;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.UCInfo;
import com.Quarilor.CMI.Locale.CMILC;

import java.util.concurrent.ConcurrentHashMap;

import net.Quarilor.CMILib.ActionBar.CMIActionBar;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.entity.Player;

/**
 * Unload jobs, one per sender name: each goes through its chunks a batch a tick on the main
 * thread and asks the world to unload every chunk no player is near (within the view distance).
 */
public class UnloadChunksManager {
    public ConcurrentHashMap<String, UCInfo> ucinfo = new ConcurrentHashMap<String, UCInfo>();
    private final CMI plugin;

    public UnloadChunksManager(CMI plugin) {
	this.plugin = plugin;
    }

    /** Starts (or goes on with) the job. */
    public void loadRegionFile(UCInfo info) {
	if (info.getStartTime() == 0)
	    info.setStartTime();
	Bukkit.getScheduler().cancelTask(info.getScheduleId());
	info.setscheduleId(Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> step(info), 1L, 1L));
    }

    private void step(UCInfo info) {
	if (ucinfo.get(info.getSender().getName()) != info || !info.isRunning()) {
	    Bukkit.getScheduler().cancelTask(info.getScheduleId());
	    return;
	}
	for (int i = 0; i < info.getSpeed(); i++) {
	    if (info.getChunkChecked() >= info.getChunks().size()) {
		finish(info);
		return;
	    }
	    Chunk chunk = info.getChunks().get(info.getChunkChecked());
	    info.addChunkCkecked();
	    if (inUse(chunk))
		continue;
	    chunk.getWorld().unloadChunkRequest(chunk.getX(), chunk.getZ());
	    if (!chunk.getWorld().isChunkLoaded(chunk.getX(), chunk.getZ()))
		info.addFound();
	}
	// A report at most every 2 seconds
	if (info.isMessages() && info.getShowInfo() + 2000L < System.currentTimeMillis() && info.getChunkChecked() > 0) {
	    int left = info.getChunks().size() - info.getChunkChecked();
	    long perChunk = (System.currentTimeMillis() - info.getStartTime()) / info.getChunkChecked();
	    int remaining = (int) (left * perChunk / 1000L);
	    CMIActionBar.send(info.getSender(), CMILC.getIM("unloadchunks", "InfoShow", "[tps]", String.format("%.2f", plugin.getLagMeter().getTPS()), "[left]", left, "[min]",
		remaining / 60, "[sec]", remaining % 60, "[speed]", info.getSpeed(), "[found]", info.getFound()));
	    info.setShowInfo(System.currentTimeMillis());
	}
    }

    /** Whether a player in that world is within the view distance of the chunk. */
    private static boolean inUse(Chunk chunk) {
	for (Player one : chunk.getWorld().getPlayers()) {
	    Chunk at = one.getLocation().getChunk();
	    int distance = Math.max(Math.abs(at.getX() - chunk.getX()), Math.abs(at.getZ() - chunk.getZ()));
	    if (distance <= Bukkit.getViewDistance())
		return true;
	}
	return false;
    }

    private void finish(UCInfo info) {
	info.setRunning(false);
	Bukkit.getScheduler().cancelTask(info.getScheduleId());
	ucinfo.remove(info.getSender().getName(), info);
	long seconds = (System.currentTimeMillis() - info.getStartTime()) / 1000L;
	CMILC.info("unloadchunks", info.getSender(), "Finished", "[amount]", info.getFound(), "[minutes]", seconds / 60, "[seconds]", seconds % 60);
    }
}
