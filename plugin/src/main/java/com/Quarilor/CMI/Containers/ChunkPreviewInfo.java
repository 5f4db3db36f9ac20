package com.Quarilor.CMI.Containers;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * A preview job: the chunks to send to one player, in the order they are sent, in one world.
 */
public class ChunkPreviewInfo extends ChunkTaskInfo {
    private final List<ChunkInfo> chunks = new ArrayList<>();
    private int range = 0;
    private Player player;
    private World world;

    public ChunkPreviewInfo() {
	setSpeed(2);
    }

    public void addChunk(ChunkInfo chunk) {
	chunks.add(chunk);
    }

    public List<ChunkInfo> getChunks() {
	return chunks;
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

    public String getPlayerName() {
	return player == null ? null : player.getName();
    }

    public World getWorld() {
	return world;
    }

    public void setWorld(World world) {
	this.world = world;
    }
}
