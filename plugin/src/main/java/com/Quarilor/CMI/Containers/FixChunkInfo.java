package com.Quarilor.CMI.Containers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.util.Vector;

/**
 * A damaged-chunk scan: either every region file of a world, or (only chunks) a square of chunks
 * around a center chunk; the damaged chunks found, and how far it got.
 */
public class FixChunkInfo extends ChunkTaskInfo {
    private World world;
    private Vector center;
    private int range = -1;
    private boolean onlyChunks = false;
    private List<File> regionFiles = new ArrayList<>();
    private int regionChecked = 0;
    private double total = 0;
    private CommandSender sender;
    private final List<ChunkInfo> chunksResult = new ArrayList<>();

    public FixChunkInfo() {
	setSpeed(16);
    }

    public World getWorld() {
	return world;
    }

    public void setWorld(World world) {
	this.world = world;
    }

    /** The center chunk (x and z are chunk coordinates). */
    public Vector getCenter() {
	return center;
    }

    public void setCenter(Vector center) {
	this.center = center;
    }

    /** Range in chunks; -1 for the whole world. */
    public int getRange() {
	return range;
    }

    public void setRange(int range) {
	this.range = range;
    }

    public boolean isOnlyChunks() {
	return onlyChunks;
    }

    public void setOnlyChunks(boolean onlyChunks) {
	this.onlyChunks = onlyChunks;
    }

    public List<File> getRegionFiles() {
	return regionFiles;
    }

    public void setRegionFiles(List<File> regionFiles) {
	this.regionFiles = regionFiles;
    }

    public int getRegionChecked() {
	return regionChecked;
    }

    public void addRegionChecked() {
	regionChecked++;
    }

    public double getTotal() {
	return total;
    }

    public void setTotal(double total) {
	this.total = total;
    }

    public CommandSender getSender() {
	return sender;
    }

    public void setSender(CommandSender sender) {
	this.sender = sender;
    }

    /** The damaged chunks found so far. */
    public List<ChunkInfo> getChunksResult() {
	return chunksResult;
    }

    public int getFound() {
	return chunksResult.size();
    }
}
