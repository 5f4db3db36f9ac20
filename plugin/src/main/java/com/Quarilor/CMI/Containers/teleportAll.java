package com.Quarilor.CMI.Containers;

import java.io.File;

import net.Quarilor.CMILib.Version.Schedulers.CMITask;

import org.bukkit.Bukkit;
import org.bukkit.Location;

/**
 * One run of tpallworld: the world players are taken from, where they go, how many were moved and
 * the task that goes through the saved data of offline players.
 */
public class teleportAll {

    private String targetWorld = null;
    private Location destination = null;
    private int teleported = 0;
    private CMITask task = null;

    public String getTargetWorld() {
	return targetWorld;
    }

    public void setTargetWorld(String targetWorld) {
	this.targetWorld = targetWorld;
    }

    public Location getDestination() {
	return destination;
    }

    public void setDestination(Location destination) {
	this.destination = destination;
    }

    public void addTeleported() {
	teleported++;
    }

    public int getTeleportedCount() {
	return teleported;
    }

    public CMITask getTask() {
	return task;
    }

    public void setTask(CMITask task) {
	this.task = task;
    }

    /**
     * The folder holding the player data files: the main (first) world's folder, where the server
     * keeps every player's data whatever world they are in.
     */
    public File getTargetFolder() {
	return Bukkit.getWorlds().get(0).getWorldFolder();
    }
}
