/*
 * Receives plugin messages on the BungeeCord channel and dispatches them by subchannel name to the
 * plugin's chat, staff-message, portal and player-list handling, and reports player joins and
 * quits back to the network. The constructor registers the channel in both directions and
 * registers this object for Bukkit events, so creating one instance wires everything up. Most CMI
 * subchannels wrap their payload in a length-prefixed byte block that is read as UTF strings. A
 * shared map drops identical messages that arrive within 100 ms. Portal arrivals are held in tpMap
 * until the player joins, when a delayed task teleports them and runs the stored commands.
 */
package com.Quarilor.CMI.Modules.BungeeCord;

import com.Quarilor.CMI.CMI;
import net.Quarilor.CMILib.Container.CMILocation;
import com.Quarilor.CMI.Modules.Portals.CMIPortal;
import com.Quarilor.CMI.Modules.tp.Teleportations;
import com.Quarilor.CMI.commands.list.staffmsg;
import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class BungeeCordListener implements PluginMessageListener, Listener {

    private CMI plugin;

    public BungeeCordListener(CMI plugin) {
	this.plugin = plugin;
	this.plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, "BungeeCord");
	this.plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, "BungeeCord", this);

	this.plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Duplicate filter mapping the concatenated message fields to the receive time in
     * milliseconds. It is cleared before every insert, so it only remembers the most recent
     * message, and a repeat counts as a duplicate only if nothing else arrived in between.
     */
    HashMap<String, Long> m = new HashMap<String, Long>();

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {

	if (!channel.equals("BungeeCord")) {
	    return;
	}

	ByteArrayDataInput in = ByteStreams.newDataInput(message);
	// Every message starts with the subchannel name, and receiving anything on this channel marks
	// the server as part of a BungeeCord network.
	String subchannel = in.readUTF();
	plugin.getBungeeCordManager().setBungee(true);

	if (subchannel.equals("CMIMessageSubChannel")) {
	    // CMI payloads are a signed short byte count followed by that many bytes, which are parsed
	    // with their own stream.
	    short len = in.readShort();
	    byte[] msgbytes = new byte[len];
	    in.readFully(msgbytes);

	    DataInputStream msgin = new DataInputStream(new ByteArrayInputStream(msgbytes));
	    try {

		String name = msgin.readUTF();
		String msg = msgin.readUTF();
		String server = msgin.readUTF();

		// The same name, text and server within 100 ms is dropped. For example, if the stored time
		// is 1000 and now is 1080, then 1100 > 1080, so the method returns; at 1100 or later the
		// message is delivered.
		Long g = m.get(name + msg + server);
		if (g != null && g + 100 > System.currentTimeMillis())
		    return;
		m.clear();
		m.put(name + msg + server, System.currentTimeMillis());

		plugin.getChatFormatManager().sendMessage(name, msg, server);
	    } catch (IOException e) {
		e.printStackTrace();
	    }

	    return;
	}
	// PlayerList replies carry a server name and one comma-space separated string, and empty
	// entries are skipped. Any exception or error here is swallowed, and control falls through to
	// the other subchannel checks.
	try {
	    if (subchannel.equals("PlayerList")) {
		String server = in.readUTF();
		List<String> playerList = Arrays.asList(in.readUTF().split(", "));
		List<String> players = new ArrayList<String>();

		for (String one : playerList) {
		    if (one == null || one.isEmpty())
			continue;
		    players.add(one);
		}

		plugin.getBungeeCordManager().updatePlayersOnServer(server, players);
		return;
	    }
	} catch (Exception | Error e) {
	}

	if (subchannel.equals("CMIChatSubChannel")) {
	    short len = in.readShort();
	    byte[] msgbytes = new byte[len];
	    in.readFully(msgbytes);

	    DataInputStream msgin = new DataInputStream(new ByteArrayInputStream(msgbytes));
	    try {

		String name = msgin.readUTF();
		String msg = msgin.readUTF();

		Long g = m.get(name + msg);
		if (g != null && g + 100 > System.currentTimeMillis())
		    return;
		m.clear();
		m.put(name + msg, System.currentTimeMillis());

		// A sender who is online on this server is not broadcast again.
		if (Bukkit.getPlayerExact(name) != null)
		    return;

		plugin.getChatFormatManager().broadcastBungeeMessage(name, msg);
	    } catch (IOException e) {
		e.printStackTrace();
	    }

	    return;
	}

	if (subchannel.equals("CMIStaffSubChannel")) {
	    short len = in.readShort();
	    byte[] msgbytes = new byte[len];
	    in.readFully(msgbytes);

	    DataInputStream msgin = new DataInputStream(new ByteArrayInputStream(msgbytes));
	    try {

		String name = msgin.readUTF();
		String msg = msgin.readUTF();

		Long g = m.get(name + msg);
		if (g != null && g + 100 > System.currentTimeMillis())
		    return;

		m.clear();
		m.put(name + msg, System.currentTimeMillis());

		// As with chat, a staff message from a sender who is online here is not resent locally.
		if (Bukkit.getPlayerExact(name) != null)
		    return;

		staffmsg.sendStaffMsg(null, name, msg);

	    } catch (IOException e) {
		e.printStackTrace();
	    }

	    return;
	}

	if (subchannel.equals("CMIPortalSetSubChannel")) {
	    short len = in.readShort();
	    byte[] msgbytes = new byte[len];
	    in.readFully(msgbytes);

	    DataInputStream msgin = new DataInputStream(new ByteArrayInputStream(msgbytes));
	    try {

		String targetServer = msgin.readUTF();
		String checkName = msgin.readUTF();
		String portalName = msgin.readUTF();
		String locString = msgin.readUTF();

		// Only the server whose own name matches checkName, ignoring case, applies the change. An
		// unknown own name or an unknown portal ends processing before the duplicate check.
		if (plugin.getBungeeCordManager().getThisServerName() == null)
		    return;

		if (!plugin.getBungeeCordManager().getThisServerName().equalsIgnoreCase(checkName))
		    return;

		CMIPortal portal = plugin.getPortalManager().getByName(portalName);
		if (portal == null)
		    return;

		Long g = m.get(targetServer + checkName + portalName + locString);
		if (g != null && g + 100 > System.currentTimeMillis())
		    return;
		m.clear();
		m.put(targetServer + checkName + portalName + locString, System.currentTimeMillis());

		// Stores the destination server and location string on the portal, then persists all
		// portals.
		portal.setBungeeServer(targetServer);
		portal.setBungeeLocation(locString);
		plugin.getPortalManager().savePortals();

	    } catch (IOException e) {
		e.printStackTrace();
	    }

	    return;
	}

	if (subchannel.equals("CMIPortalLocSubChannel")) {
	    short len = in.readShort();
	    byte[] msgbytes = new byte[len];
	    in.readFully(msgbytes);

	    DataInputStream msgin = new DataInputStream(new ByteArrayInputStream(msgbytes));
	    try {

		String targetServerName = msgin.readUTF();
		UUID uuid = UUID.fromString(msgin.readUTF());
		String locString = msgin.readUTF();
		String cmds = msgin.readUTF();

		// Here the duplicate check runs before the server-name check, the reverse of the
		// portal-set branch.
		Long g = m.get(targetServerName + uuid.toString() + locString + cmds);
		if (g != null && g + 100 > System.currentTimeMillis())
		    return;
		m.clear();
		m.put(targetServerName + uuid.toString() + locString + cmds, System.currentTimeMillis());

		if (plugin.getBungeeCordManager().getThisServerName() == null)
		    return;

		if (!plugin.getBungeeCordManager().getThisServerName().equalsIgnoreCase(targetServerName))
		    return;

		CMILocation loc = plugin.getPlayerManager().convertStringToLocation(locString);
		if (loc == null)
		    return;

		// Holds the target location and the ";;"-separated command list until the player joins
		// this server. A later message for the same UUID replaces the earlier entry.
		tpMap.put(uuid, new bungeePortal().setLoc(loc).setCmds(plugin.getUtilManager().StringToList(cmds, ";;")));

	    } catch (IOException e) {
		e.printStackTrace();
	    }

	    return;
	}

	if (subchannel.equals("CMIPlayerChangeChannel")) {
	    short len = in.readShort();
	    byte[] msgbytes = new byte[len];
	    in.readFully(msgbytes);

	    DataInputStream msgin = new DataInputStream(new ByteArrayInputStream(msgbytes));
	    try {

		String targetServer = msgin.readUTF();
		String playerList = msgin.readUTF();

		List<String> players = new ArrayList<String>();
		// Names here are split on a bare comma, unlike PlayerList's comma-space, and a string
		// without commas becomes one entry.
		if (playerList.contains(","))
		    players.addAll(Arrays.asList(playerList.split(",")));
		else
		    players.add(playerList);

		plugin.getBungeeCordManager().updatePlayersOnServer(targetServer, players);

	    } catch (IOException e) {
		e.printStackTrace();
	    }

	    return;
	}

	if (subchannel.equals("CMIPlayerInfoSubChannel")) {

	    short len = in.readShort();
	    byte[] msgbytes = new byte[len];
	    in.readFully(msgbytes);

	    DataInputStream msgin = new DataInputStream(new ByteArrayInputStream(msgbytes));

	    // Decoding of this payload is left entirely to the manager.
	    plugin.getBungeeCordManager().updatePlayerInfoOnNetwork(msgin);

	    return;
	}

	if (subchannel.equals("GetServers")) {

	    // GetServers has no early return, so it also reaches the GetServer comparison below, which
	    // cannot match.
	    String[] parts = in.readUTF().split(", ");
	    plugin.getBungeeCordManager().setBungeeServers(parts);
	    plugin.getBungeeCordManager().setBungee(true);

	}

	if (subchannel.equals("GetServer")) {
	    String servername = in.readUTF();
	    plugin.getBungeeCordManager().setServerName(servername);
	}

    }

    /**
     * Pending portal arrivals keyed by player UUID, filled by CMIPortalLocSubChannel and consumed
     * on join.
     */
    HashMap<UUID, bungeePortal> tpMap = new HashMap<UUID, bungeePortal>();

    class bungeePortal {
	private Location loc;
	private List<String> cmds = new ArrayList<String>();

	public Location getLoc() {
	    return loc;
	}

	public bungeePortal setLoc(Location loc) {
	    this.loc = loc;
	    return this;
	}

	public List<String> getCmds() {
	    return cmds;
	}

	public bungeePortal setCmds(List<String> cmds) {
	    this.cmds = cmds;
	    return this;
	}

    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerJoinMotd(PlayerJoinEvent event) {
	final Player player = event.getPlayer();

	// The async task only schedules three sync tasks. After 5 ticks the manager is initialized and
	// the counts are reported. After 40 ticks this player's info is sent to the network if they
	// are still online. Also after 5 ticks, a pending portal arrival is teleported and its
	// commands are run.
	Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
	    @Override
	    public void run() {

		Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
		    @Override
		    public void run() {
			plugin.getBungeeCordManager().initialize();
			plugin.getBungeeCordManager().updateNewPlayerCount();
			plugin.getBungeeCordManager().reportPlayerCountChange(null);
		    }
		}, 5L);
		Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
		    @Override
		    public void run() {
			if (player.isOnline())
			    plugin.getBungeeCordManager().sendNewPlayerInfoToNetwork(player, true);
		    }
		}, 40L);

		Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
		    @Override
		    public void run() {

			bungeePortal map = tpMap.get(player.getUniqueId());
			if (map == null)
			    return;

			if (!player.isOnline())
			    return;

			plugin.getTeleportations().teleport(player, map.getLoc(), false, Teleportations.TeleportType.Portal);
			CMI.getInstance().getSpecializedCommandManager().processCmds(map.getCmds(), player);

			// The entry is removed only after a lookup that found it with the player online, so an
			// entry stays until it is overwritten or consumed on a later join.
			tpMap.remove(player.getUniqueId());
		    }
		}, 5L);
	    }
	});
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPlayerQuit(PlayerQuitEvent event) {
	Player player = event.getPlayer();

	// Players carrying NPC metadata are ignored, so they do not change the reported count or
	// player info.
	if (player.hasMetadata("NPC")) {
	    return;
	}

	// Reports the departing name first, then sends offline info, then recalculates the count.
	plugin.getBungeeCordManager().reportPlayerCountChange(player.getName());
	plugin.getBungeeCordManager().sendNewPlayerInfoToNetwork(player, false);
	plugin.getBungeeCordManager().updateNewPlayerCount();

    }

}
