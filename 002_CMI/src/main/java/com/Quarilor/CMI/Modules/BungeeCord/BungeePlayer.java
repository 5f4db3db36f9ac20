package com.Quarilor.CMI.Modules.BungeeCord;

import java.util.UUID;

/**
 * A player somewhere on the network, as another server of it reported.
 */
public class BungeePlayer {

    private final String name;
    private UUID uuid;
    private String server;
    private boolean vanished = false;

    public BungeePlayer(String name, UUID uuid, String server) {
	this.name = name;
	this.uuid = uuid;
	this.server = server;
    }

    public String getName() {
	return name;
    }

    public UUID getUniqueId() {
	return uuid;
    }

    public void setUniqueId(UUID uuid) {
	this.uuid = uuid;
    }

    public String getServer() {
	return server;
    }

    public void setServer(String server) {
	this.server = server;
    }

    public boolean getVanished() {
	return vanished;
    }

    public void setVanished(boolean vanished) {
	this.vanished = vanished;
    }
}
