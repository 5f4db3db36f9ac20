/*
 * Mutable record for one view range job: callers add the chunks to send and set the target player,
 * world and range, while the job's running state, speed and progress come from ChunkTaskInfo. The
 * chunk list keeps insertion order, and the view range manager sends the chunks in that order.
 */
package com.Quarilor.CMI.Modules.ViewRange;

import com.Quarilor.CMI.Containers.ChunkInfo;
import com.Quarilor.CMI.Containers.ChunkTaskInfo;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * A view range job: the chunks beyond the server's view distance to send to one player, and the
 * ones already sent.
 */
public class ViewRangeInfo extends ChunkTaskInfo {
    /**
     * Read by index against its current size, so chunks added while a job runs join the end of its
     * queue.
     */
    private final List<ChunkInfo> chunks = new ArrayList<>();
    private final List<ChunkInfo> loadedChunks = new ArrayList<>();
    private int range = 0;
    private Player player;
    private World world;

    public void addChunk(ChunkInfo chunk) {
	chunks.add(chunk);
    }

    public List<ChunkInfo> getChunks() {
	return chunks;
    }

    public void addLoadedChunks(List<ChunkInfo> chunks) {
	loadedChunks.addAll(chunks);
    }

    public void setRange(int range) {
	this.range = range;
    }

    public Player getPlayer() {
	return player;
    }

    public void setPlayer(Player player) {
	this.player = player;
    }

    public World getWorld() {
	return world;
    }

    public void setWorld(World world) {
	this.world = world;
    }
}
