package com.Quarilor.CMI.Containers;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

/**
 * What a chunk-by-chunk job that runs in steps keeps between its steps: whether it runs, when it
 * started, when it last reported, its scheduled step, how many chunks one step handles (speed,
 * changed by load when auto speed is on) and how many chunks it has handled.
 */
public abstract class ChunkTaskInfo {
    private boolean running = false;
    private long startTime = 0L;
    private long showInfo = 0L;
    private int scheduleId = -1;
    private int speed = 1;
    private boolean autoSpeed = true;
    private boolean messages = true;
    private boolean showRegionInfo = true;
    private int chunkChecked = 0;
    private double chunksCkeckedLast = 0;

    public boolean isRunning() {
	return running;
    }

    public void setRunning(boolean running) {
	this.running = running;
    }

    /** Marks now as the start. */
    public void setStartTime() {
	startTime = System.currentTimeMillis();
    }

    public long getStartTime() {
	return startTime;
    }

    public long getShowInfo() {
	return showInfo;
    }

    public void setShowInfo(long showInfo) {
	this.showInfo = showInfo;
    }

    public int getScheduleId() {
	return scheduleId;
    }

    public void setscheduleId(int scheduleId) {
	this.scheduleId = scheduleId;
    }

    /** The scheduled step of the job; null when none is waiting. */
    public BukkitTask getScheduleTask() {
	if (scheduleId < 0)
	    return null;
	for (BukkitTask one : Bukkit.getScheduler().getPendingTasks())
	    if (one.getTaskId() == scheduleId)
		return one;
	return null;
    }

    public int getSpeed() {
	return speed;
    }

    /** Chunks a step handles; at least 1. */
    public void setSpeed(int speed) {
	this.speed = Math.max(1, speed);
    }

    public boolean isAutoSpeed() {
	return autoSpeed;
    }

    public void setAutoSpeed(boolean autoSpeed) {
	this.autoSpeed = autoSpeed;
    }

    public boolean isMessages() {
	return messages;
    }

    public void setMessages(boolean messages) {
	this.messages = messages;
    }

    public void setShowRegionInfo(boolean showRegionInfo) {
	this.showRegionInfo = showRegionInfo;
    }

    public int getChunkChecked() {
	return chunkChecked;
    }

    public void addChunkCkecked() {
	chunkChecked++;
    }

    /** The count of handled chunks at the last report. */
    public double getChunksCkeckedLast() {
	return chunksCkeckedLast;
    }

    public void setChunksCkeckedLast(double chunksCkeckedLast) {
	this.chunksCkeckedLast = chunksCkeckedLast;
    }
}
