package com.Quarilor.CMI.Modules.BungeeCord;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIMessageReplies;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.Quarilor.CMILib.Container.CMILocation;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Working as one server of a proxy network, over the proxy's "BungeeCord" plug-in channel.
 * Turned on in Settings/BungeeCord.yml; the server counts as on a network once the proxy answered.
 * Other servers running this plug-in are told who is here (name, id, vanish) and get private
 * messages, back locations and teleports for their players.
 */
public class BungeeCordManager implements PluginMessageListener, Listener {

    private static final String channel = "BungeeCord";

    private CMI plugin;
    private boolean enabled = false;
    private boolean backToPreviousServer = true;
    private CMIBungeeType networkType = CMIBungeeType.BungeeCord;
    private boolean initialized = false;
    private boolean bungee = false;
    private boolean cmibPresent = false;
    private String thisServerName = null;
    private final Map<String, BungeeCordServer> servers = Collections.synchronizedMap(new LinkedHashMap<String, BungeeCordServer>());
    private final Map<UUID, String> pendingTeleports = new ConcurrentHashMap<UUID, String>();

    public BungeeCordManager(CMI plugin) {
	this.plugin = plugin;
    }

    private void loadConfig() {
	ConfigReader c = new ConfigReader(new File(plugin.getDataFolder(), "Settings" + File.separator + "BungeeCord.yml"));
	c.addComment("Enabled", "Turn on when this server is part of a BungeeCord or Velocity network");
	enabled = c.get("Enabled", false);
	c.addComment("NetworkType", "BungeeCord or Velocity");
	networkType = CMIBungeeType.getByName(c.get("NetworkType", "BungeeCord"));
	c.addComment("BackToPreviousServer", "The back command can return players to the server they came from");
	backToPreviousServer = c.get("BackToPreviousServer", true);
	c.save();
    }

    /**
     * Reads the settings and, when on, opens the plug-in channel and starts asking the proxy for
     * the servers and their players every 10 seconds.
     */
    public void initialize() {
	loadConfig();
	if (!enabled || initialized)
	    return;
	initialized = true;
	// The listener opens the proxy's channel and the companion's, and reads the proxy's answers;
	// this manager reads what only it forwards between servers.
	new BungeeCordListener(plugin);
	plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, channel, this);
	plugin.getServer().getPluginManager().registerEvents(this, plugin);
	CMIScheduler.scheduleSyncRepeatingTask(plugin, this::askProxy, 40L, 200L);
    }

    private void askProxy() {
	updateServers();
	updateServersIp();
    }

    /**
     * Asks the proxy for this server's name, the list of servers and the players on each.
     */
    public void updateServers() {
	if (thisServerName == null)
	    send(null, "GetServer");
	send(null, "GetServers");
	for (BungeeCordServer one : servers.values())
	    requestPlayerList(one.getName());
    }

    /**
     * Asks the proxy for the address of each known server.
     */
    public void updateServersIp() {
	for (BungeeCordServer one : servers.values())
	    send(null, "ServerIP", one.getName());
    }

    /**
     * Asks the proxy for the players on that server.
     */
    public void requestPlayerList(String server) {
	if (server != null)
	    send(null, "PlayerList", server);
    }

    /**
     * Sends a proxy request through any online player (the channel needs one); false when nobody
     * is online.
     */
    private boolean send(Player through, String... parts) {
	Player p = through;
	if (p == null) {
	    for (Player one : Bukkit.getOnlinePlayers()) {
		p = one;
		break;
	    }
	}
	if (p == null)
	    return false;
	ByteArrayDataOutput out = ByteStreams.newDataOutput();
	for (String one : parts)
	    out.writeUTF(one);
	p.sendPluginMessage(plugin, channel, out.toByteArray());
	return true;
    }

    /**
     * Forwards data to the plug-in on another server ("ALL" for every server).
     */
    private void forward(String server, String subChannel, String... data) {
	try {
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    DataOutputStream msg = new DataOutputStream(bytes);
	    for (String one : data)
		msg.writeUTF(one == null ? "" : one);
	    ByteArrayDataOutput out = ByteStreams.newDataOutput();
	    out.writeShort(bytes.toByteArray().length);
	    out.write(bytes.toByteArray());
	    forward(server, subChannel, out.toByteArray());
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    /**
     * Forwards an already length-prefixed payload to the plug-in on another server ("ALL" for
     * every server), through any online player.
     */
    public void forward(String server, String subChannel, byte[] payload) {
	Player p = null;
	for (Player one : Bukkit.getOnlinePlayers()) {
	    p = one;
	    break;
	}
	if (p == null)
	    return;
	ByteArrayDataOutput out = ByteStreams.newDataOutput();
	out.writeUTF("Forward");
	out.writeUTF(server);
	out.writeUTF(subChannel);
	out.write(payload);
	p.sendPluginMessage(plugin, channel, out.toByteArray());
    }

    /**
     * Sends a broadcast to the plug-in on that server, stamped with the time so a late delivery is
     * dropped there.
     */
    public void sendBroadcastMessage(String sender, BungeeCordServer server, String message) {
	if (server == null)
	    return;
	try {
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    DataOutputStream msg = new DataOutputStream(bytes);
	    msg.writeUTF(sender);
	    msg.writeUTF(message);
	    msg.writeLong(System.currentTimeMillis());
	    ByteArrayDataOutput out = ByteStreams.newDataOutput();
	    out.writeShort(bytes.toByteArray().length);
	    out.write(bytes.toByteArray());
	    forward(server.getName(), "CMIBroadcastSubChannel", out.toByteArray());
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    @Override
    public void onPluginMessageReceived(String ch, Player player, byte[] message) {
	if (!channel.equals(ch))
	    return;
	ByteArrayDataInput in = ByteStreams.newDataInput(message);
	String sub = in.readUTF();
	// The proxy's own answers and the other forwarded sub-channels are read by BungeeCordListener
	if (!sub.startsWith("CMI"))
	    return;
	short len = in.readShort();
	byte[] data = new byte[len];
	in.readFully(data);
	DataInputStream msg = new DataInputStream(new ByteArrayInputStream(data));
	try {
	    switch (sub) {
	    case "CMIPlayerInfo":
		receivePlayerInfo(msg.readUTF(), msg.readUTF(), msg.readUTF(), msg.readBoolean(), msg.readBoolean());
		break;
	    case "CMIPrivateMessage":
		receivePrivateMessage(msg.readUTF(), msg.readUTF(), msg.readUTF());
		break;
	    case "CMIBackLocation":
		CMIUser user = plugin.getPlayerManager().getUser(UUID.fromString(msg.readUTF()));
		String back = msg.readUTF();
		if (user != null) {
		    user.setBungeeBackLocation(back);
		    user.addForDelayedSave();
		}
		break;
	    case "CMITeleport":
		pendingTeleports.put(UUID.fromString(msg.readUTF()), msg.readUTF());
		break;
	    default:
		break;
	    }
	} catch (IOException | IllegalArgumentException e) {
	    e.printStackTrace();
	}
    }

    private void receivePlayerInfo(String name, String uuid, String server, boolean vanished, boolean online) {
	BungeePlayer bp = getBungeePlayer(name);
	if (!online || server.isEmpty()) {
	    if (bp != null && bp.getBungeeServer() != null)
		bp.getBungeeServer().removePlayer(bp.getUniqueId(), name);
	    return;
	}
	if (bp == null) {
	    bp = new BungeePlayer();
	    bp.setName(name);
	}
	try {
	    bp.setUniqueId(UUID.fromString(uuid));
	} catch (IllegalArgumentException e) {
	}
	bp.setVanished(vanished);
	BungeeCordServer s = getServer(server);
	if (s == null)
	    addServer(s = new BungeeCordServer(server, null, null));
	placePlayer(bp, s);
    }

    /**
     * Lists the player on that server only.
     */
    private void placePlayer(BungeePlayer bp, BungeeCordServer s) {
	for (BungeeCordServer one : servers.values()) {
	    if (one != s)
		one.removePlayer(bp.getUniqueId(), bp.getName());
	}
	bp.setBungeeServer(s);
	s.addPlayer(bp);
    }

    private void receivePrivateMessage(String from, String to, String message) {
	Player target = Bukkit.getPlayerExact(to);
	if (target == null)
	    return;
	String text = CMILC.getIM("msg", "TargetMsg", "[senderDisplayName]", from, "[senderName]", from).replace("[message]", message);
	CMILC.sendMessage(target, text, false, false, true, false);
	CMIMessageReplies.setMessageReplyTo(target.getName(), from);
    }

    private void sendPlayerInfo(Player player, boolean online) {
	CMIUser user = plugin.getPlayerManager().getUser(player);
	boolean vanished = user != null && user.isVanished();
	try {
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    DataOutputStream msg = new DataOutputStream(bytes);
	    msg.writeUTF(player.getName());
	    msg.writeUTF(player.getUniqueId().toString());
	    msg.writeUTF(thisServerName == null ? "" : thisServerName);
	    msg.writeBoolean(vanished);
	    msg.writeBoolean(online);
	    ByteArrayDataOutput out = ByteStreams.newDataOutput();
	    out.writeUTF("Forward");
	    out.writeUTF("ALL");
	    out.writeUTF("CMIPlayerInfo");
	    out.writeShort(bytes.toByteArray().length);
	    out.write(bytes.toByteArray());
	    Player through = online ? player : null;
	    if (through == null) {
		for (Player one : Bukkit.getOnlinePlayers()) {
		    if (!one.equals(player)) {
			through = one;
			break;
		    }
		}
	    }
	    if (through != null)
		through.sendPluginMessage(plugin, channel, out.toByteArray());
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
	Player player = event.getPlayer();
	CMIScheduler.runTaskLater(plugin, () -> {
	    if (!player.isOnline())
		return;
	    if (thisServerName == null)
		send(player, "GetServer");
	    String loc = pendingTeleports.remove(player.getUniqueId());
	    CMILocation target = loc == null ? null : CMILocation.fromString(loc);
	    if (target != null && target.getWorld() != null)
		player.teleport(target);
	}, 5L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
	sendPlayerInfo(event.getPlayer(), false);
    }

    /**
     * On a network: turned on in the settings and the proxy answered.
     */
    public boolean isBungeeCord() {
	return enabled && bungee;
    }

    public void setBungeeCord(boolean bungee) {
	this.bungee = bungee;
    }

    /**
     * Network support turned on in the settings.
     */
    public boolean isEnabledSupport() {
	return enabled;
    }

    public void setThisServerName(String thisServerName) {
	this.thisServerName = thisServerName;
    }

    public void setNetworkType(CMIBungeeType networkType) {
	this.networkType = networkType;
    }

    public void setCMIBPresent(boolean cmibPresent) {
	this.cmibPresent = cmibPresent;
    }

    /** The known servers keyed by lower-case name, in the order the proxy listed them. */
    public Map<String, BungeeCordServer> getServers() {
	return servers;
    }

    public void addServer(BungeeCordServer server) {
	servers.put(server.getName().toLowerCase(), server);
    }

    /**
     * This server's name on the network as the proxy gave it, or null before it answered.
     */
    public String getThisServerName() {
	return thisServerName;
    }

    /** This server's name with its spaces taken out, fit to stand as one word of a command. */
    public String getThisServerNameOneWord() {
	return thisServerName == null ? "" : thisServerName.replace(" ", "");
    }

    /**
     * Asks the server that holds the portal to send players who use it here, to the location
     * (the requester stands there).
     */
    public void sendPortalSetLocationToBungee(String requester, String portalServer, String portalName, Location loc) {
	// Read there by BungeeCordListener from the proxy companion's channel
	sendToCompanion("CMIPortalSetSubChannel", thisServerName, portalServer, portalName, net.Quarilor.CMILib.Container.CMILocation.toString(loc), requester);
    }

    public CMIBungeeType getNetworkType() {
	return networkType;
    }

    /**
     * Whether the proxy-side companion plug-in answered.
     */
    public boolean isCMIBPresent() {
	return cmibPresent;
    }

    public boolean isBackToPreviousServer() {
	return backToPreviousServer;
    }

    public BungeeCordServer getServer(String name) {
	return name == null ? null : servers.get(name.toLowerCase());
    }

    public BungeePlayer getBungeePlayer(String name) {
	if (name == null)
	    return null;
	BungeePlayer bp = null;
	for (BungeeCordServer one : servers.values()) {
	    bp = one.getPlayer(name);
	    if (bp != null)
		break;
	}
	if (bp != null && bp.getUniqueId() == null) {
	    CMIUser user = plugin.getPlayerManager().getUser(name);
	    if (user != null)
		bp.setUniqueId(user.getUniqueId());
	}
	return bp;
    }

    /**
     * The server the player is on when it is another server of the network, else null.
     */
    public BungeeCordServer getPlayerServer(String name) {
	if (name == null || Bukkit.getPlayerExact(name) != null)
	    return null;
	BungeePlayer bp = getBungeePlayer(name);
	if (bp == null || bp.getBungeeServer() == null)
	    return null;
	if (thisServerName != null && bp.getBungeeServer().getName().equalsIgnoreCase(thisServerName))
	    return null;
	return bp.getBungeeServer();
    }

    public boolean isPlayerOnAnotherServer(String name) {
	return getPlayerServer(name) != null;
    }

    public void connectToServer(Player player, String server) {
	if (player == null || server == null)
	    return;
	send(player, "Connect", server);
    }

    public void connectOther(String name, String server) {
	send(null, "ConnectOther", name, server);
    }

    /**
     * Tells the destination server where the player was here, for its back command.
     */
    public void recordBackLocation(String server, UUID uuid, Location loc) {
	if (!isBungeeCord() || server == null || uuid == null || loc == null || thisServerName == null)
	    return;
	forward(server, "CMIBackLocation", uuid.toString(), thisServerName + ";" + CMILocation.toString(loc));
    }

    /**
     * Asks the destination server to put the player at loc (world;x;y;z...) on arrival, and
     * records where the player was here.
     */
    public void teleporToLocation(String server, UUID uuid, String loc, Location current) {
	if (server == null || uuid == null || loc == null)
	    return;
	forward(server, "CMITeleport", uuid.toString(), loc);
	recordBackLocation(server, uuid, current);
    }

    /**
     * Sends to the proxy-side companion plug-in (on its own channel, through any online player),
     * once it made itself known; without it nothing is sent.
     */
    private void sendToCompanion(String... parts) {
	if (!cmibPresent)
	    return;
	for (Player p : Bukkit.getOnlinePlayers()) {
	    ByteArrayDataOutput out = ByteStreams.newDataOutput();
	    for (String one : parts)
		out.writeUTF(one == null ? "" : one);
	    p.sendPluginMessage(plugin, BungeeCordListener.outgoingChannel, out.toByteArray());
	    return;
	}
    }

    /**
     * Tells the proxy companion this server's message of the day and player limit.
     */
    public void sendServerInformationToBungee() {
	sendToCompanion("ServerInformation", Bukkit.getMotd(), String.valueOf(Bukkit.getMaxPlayers()));
    }

    /**
     * Asks the proxy companion for the servers of the network (answered with ServerListFeedback).
     */
    public void sendServerListRequest() {
	sendToCompanion("ServerListRequest");
    }

    /**
     * Asks the proxy companion for the players of each server (answered with PlayerListFeedback).
     */
    public void sendPlayerListRequest() {
	sendToCompanion("PlayerListRequest");
    }

    /**
     * Asks the proxy companion whom the player wrote to privately on another server (answered
     * with CMITalksWith), so the reply command goes on working here.
     */
    public void withWhomHeTalks(String playerName) {
	sendToCompanion("WithWhomHeTalks", playerName);
    }

    /**
     * Tells the requester on that server that the portal here now leads to the destination.
     */
    public void sendPortalSetSuccessResponse(String requester, String server, String portalName, String destination) {
	forward(server, "CMIPortalCSetSubChannel", thisServerName, server, portalName, destination, requester);
    }

    /**
     * Tells the other servers who the player is: name, display name, nick name, id and vanish
     * state (read there as CMIPlayerFeedback).
     */
    public void sendNewPlayerInfoToNetwork(Player player) {
	CMIUser user = plugin.getPlayerManager().getUser(player);
	if (user == null || thisServerName == null)
	    return;
	String nick = user.getNickName() == null ? "" : user.getNickName();
	forward("ALL", "CMIPlayerFeedback", thisServerName, user.getName() + "::" + user.getDisplayName(false) + "::" + nick + "::" + user.getUniqueId() + "::"
	    + (user.isVanished() ? 1 : 0));
    }

    /**
     * Passes a private message to the server the receiver is on.
     */
    public void sendPrivateMessage(String from, String to, String message) {
	BungeeCordServer server = getPlayerServer(to);
	forward(server == null ? "ALL" : server.getName(), "CMIPrivateMessage", from, to, message);
    }
}
