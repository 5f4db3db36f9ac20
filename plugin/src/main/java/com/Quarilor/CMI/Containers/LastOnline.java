package com.Quarilor.CMI.Containers;

import java.util.HashMap;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

/**
 * One lastonline search of a sender: the players to check, how far it got, the range in minutes,
 * the task doing it, and the players found with how long ago they played (milliseconds).
 */
public class LastOnline {

    private OfflinePlayer[] offlinePlayers = new OfflinePlayer[0];
    private CommandSender sender;
    private long range = 1;
    private int id = -1;
    private int lastChecked = 0;
    private HashMap<String, Long> playerToList = new HashMap<String, Long>();

    public OfflinePlayer[] getOfflinePlayers() {
	return offlinePlayers;
    }

    public void setOfflinePlayers(OfflinePlayer[] offlinePlayers) {
	this.offlinePlayers = offlinePlayers;
    }

    public CommandSender getSender() {
	return sender;
    }

    public void setSender(CommandSender sender) {
	this.sender = sender;
    }

    /** The range in minutes. */
    public long getRange() {
	return range;
    }

    public void setRange(long range) {
	this.range = range;
    }

    /** The id of the scheduled task searching. */
    public int getId() {
	return id;
    }

    public void setId(int id) {
	this.id = id;
    }

    /** How many of the players were checked. */
    public int getlastChecked() {
	return lastChecked;
    }

    public void setLastChecked(int lastChecked) {
	this.lastChecked = lastChecked;
    }

    public HashMap<String, Long> getPlayerToList() {
	return playerToList;
    }

    public void setPlayerToList(HashMap<String, Long> playerToList) {
	this.playerToList = playerToList;
    }

    public void addPlayerToList(String name, long ago) {
	playerToList.put(name, ago);
    }
}
