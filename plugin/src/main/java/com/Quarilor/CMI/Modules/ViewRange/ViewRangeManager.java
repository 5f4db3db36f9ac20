package com.Quarilor.CMI.Modules.ViewRange;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.ChunkInfo;

import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;

/**
 * View range jobs, one per player name: each sends its chunks to the player a batch a tick on the
 * main thread, while the player stays online in that world.
 */
public class ViewRangeManager {
    public ConcurrentHashMap<String, ViewRangeInfo> Info = new ConcurrentHashMap<String, ViewRangeInfo>();
    private final CMI plugin;

    public ViewRangeManager(CMI plugin) {
	this.plugin = plugin;
    }

    public void loadChunk(ViewRangeInfo info) {
	Bukkit.getScheduler().cancelTask(info.getScheduleId());
	info.setscheduleId(Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
	    if (Info.get(info.getPlayer().getName()) != info || !info.isRunning() || !info.getPlayer().isOnline() || !info.getPlayer().getWorld().equals(info.getWorld())) {
		Bukkit.getScheduler().cancelTask(info.getScheduleId());
		return;
	    }
	    for (int i = 0; i < info.getSpeed(); i++) {
		if (info.getChunkChecked() >= info.getChunks().size()) {
		    info.setRunning(false);
		    Bukkit.getScheduler().cancelTask(info.getScheduleId());
		    return;
		}
		ChunkInfo one = info.getChunks().get(info.getChunkChecked());
		info.addChunkCkecked();
		plugin.getNMS().resendChunk(info.getWorld().getChunkAt(one.getX(), one.getZ()), info.getPlayer());
	    }
	}, 1L, 1L));
    }
}
