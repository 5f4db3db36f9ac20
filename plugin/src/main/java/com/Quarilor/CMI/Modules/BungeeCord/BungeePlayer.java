/*
 * Holds what is known about one player on the network: name, id, the server it is on, display
 * name, nick name, vanish flag, the previous server's name and a switch time. Each value is set
 * and read through plain accessors that do no checks.
 */
package com.Quarilor.CMI.Modules.BungeeCord;

import java.util.UUID;

/**
 * A player somewhere on the network, as the proxy or another server of it reported.
 */
public class BungeePlayer {

    /**
     * BungeeCordServer.addPlayer keys this player by the lower-cased name and by the id as they
     * are when it is called, so setting either afterwards leaves those maps keyed by the old
     * values; with a null name the player is not added at all.
     */
    private String name;
    private UUID uuid;
    private BungeeCordServer server;
    private String displayName;
    private String nickName;
    private boolean vanished = false;
    private String previousServer;
    /**
     * Zero until a caller sets it.
     */
    private long serverSwitchTime = 0L;

    public String getName() {
	return name;
    }

    public void setName(String name) {
	this.name = name;
    }

    public UUID getUniqueId() {
	return uuid;
    }

    public void setUniqueId(UUID uuid) {
	this.uuid = uuid;
    }

    public BungeeCordServer getBungeeServer() {
	return server;
    }

    public void setBungeeServer(BungeeCordServer server) {
	this.server = server;
    }

    /** The display name the player's server reported, else the name. */
    public String getPlayerDisplayName() {
	return displayName == null ? name : displayName;
    }

    public void setPlayerDisplayName(String displayName) {
	this.displayName = displayName;
    }

    public void setNickName(String nickName) {
	this.nickName = nickName;
    }

    public boolean getVanished() {
	return vanished;
    }

    public void setVanished(boolean vanished) {
	this.vanished = vanished;
    }

    public void setPreviousServer(String previousServer) {
	this.previousServer = previousServer;
    }

    public void setServerSwitchTime(long serverSwitchTime) {
	this.serverSwitchTime = serverSwitchTime;
    }
}
