package com.Quarilor.CMI.Containers;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.command.CommandSender;

/**
 * An unload job: the loaded chunks it goes through, who asked for it and how many it unloaded.
 */
public class UCInfo extends ChunkTaskInfo {
    private List<Chunk> chunks = new ArrayList<>();
    private CommandSender sender;
    private int found = 0;

    public UCInfo() {
	setSpeed(10);
    }

    public List<Chunk> getChunks() {
	return chunks;
    }

    public void setChunks(List<Chunk> chunks) {
	this.chunks = chunks;
    }

    public CommandSender getSender() {
	return sender;
    }

    public void setSender(CommandSender sender) {
	this.sender = sender;
    }

    /** Chunks unloaded so far. */
    public int getFound() {
	return found;
    }

    public void addFound() {
	found++;
    }
}
