package com.Quarilor.CMI.Modules.BungeeCord;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.Quarilor.CMI.CMI;

/**
 * One server of the network: its address as the proxy gave it and the players on it as the proxy
 * and the plug-in on that server last told.
 */
public class BungeeCordServer {

    private final String name;
    private String ip;
    private Integer port;
    private String motd;
    private int maxPlayers = 0;
    private final Map<String, BungeePlayer> playersByName = new ConcurrentHashMap<String, BungeePlayer>();
    private final Map<UUID, BungeePlayer> playersByUUID = new ConcurrentHashMap<UUID, BungeePlayer>();

    public BungeeCordServer(String name, String ip, Integer port) {
	this.name = name;
	this.ip = ip;
	this.port = port;
    }

    public String getName() {
	return name;
    }

    public String getIp() {
	return ip;
    }

    public void setIp(String ip) {
	this.ip = ip;
    }

    public Integer getPort() {
	return port;
    }

    public void setPort(Integer port) {
	this.port = port;
    }

    public String getMotd() {
	return motd;
    }

    public void setMotd(String motd) {
	this.motd = motd;
    }

    public int getMaxPlayers() {
	return maxPlayers;
    }

    /**
     * Asks the proxy again for the players on this server; the answer updates the player map.
     */
    public void update() {
	CMI.getInstance().getBungeeCordManager().requestPlayerList(name);
    }

    /**
     * Online when the proxy gave its address or reported players on it.
     */
    public boolean isOnline() {
	return ip != null || !playersByName.isEmpty();
    }

    public int getCurrentPlayers() {
	return playersByName.size();
    }

    /** Players keyed by lower-case name. */
    public Map<String, BungeePlayer> getPlayersMapName() {
	return playersByName;
    }

    public Map<UUID, BungeePlayer> getPlayersMapUUID() {
	return playersByUUID;
    }

    public BungeePlayer getPlayer(String name) {
	return name == null ? null : playersByName.get(name.toLowerCase());
    }

    public BungeePlayer getPlayer(UUID uuid) {
	return uuid == null ? null : playersByUUID.get(uuid);
    }

    public void addPlayer(BungeePlayer player) {
	if (player == null || player.getName() == null)
	    return;
	playersByName.put(player.getName().toLowerCase(), player);
	if (player.getUniqueId() != null)
	    playersByUUID.put(player.getUniqueId(), player);
    }

    /** Removes the player known by that id or that name. */
    public void removePlayer(UUID uuid, String name) {
	BungeePlayer bp = uuid == null ? null : playersByUUID.remove(uuid);
	if (bp != null && bp.getName() != null)
	    playersByName.remove(bp.getName().toLowerCase());
	if (name != null) {
	    bp = playersByName.remove(name.toLowerCase());
	    if (bp != null && bp.getUniqueId() != null)
		playersByUUID.remove(bp.getUniqueId());
	}
    }

    public void clearPlayers() {
	playersByName.clear();
	playersByUUID.clear();
    }
}
