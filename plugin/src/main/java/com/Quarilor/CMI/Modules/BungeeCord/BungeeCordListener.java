/*
 * Connects this server to a BungeeCord-style proxy through plugin messaging and keeps the
 * BungeeCord manager's picture of the network up to date: the known servers, the players on each,
 * and this server's own name. It listens on the standard "BungeeCord" channel, which carries
 * standard proxy replies and payloads forwarded from other servers, such as chat, staff and
 * private messages, player lists and portal confirmations. It also listens on a custom incoming
 * channel, which carries proxy events such as server switches, disconnects and cross-server
 * teleports. Each message is decoded by its leading sub-channel string. Incoming teleports are
 * held in tpMap until the player's join is handled, and the time-stamped keys and last* fields
 * drop repeated copies of a message that arrive close together.
 */
package com.Quarilor.CMI.Modules.BungeeCord;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.CustomText.CTextManager;
import com.Quarilor.CMI.Modules.Portals.CMIPortal;
import com.Quarilor.CMI.Modules.Teleportations.CMITeleportType;
import com.Quarilor.CMI.commands.list.broadcast;
import com.Quarilor.CMI.commands.list.portals;
import com.Quarilor.CMI.commands.list.staffmsg;
import com.Quarilor.CMI.events.CMIAfkEnterEvent;
import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.Quarilor.CMILib.Container.CMILocation;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Messages.CMIMessages;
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
 * Does two jobs: it receives plugin messages and it handles Bukkit join and quit events. The
 * constructor registers both roles, so creating one instance is all the wiring needed.
 */
public class BungeeCordListener implements PluginMessageListener, Listener {

    /**
     * Registers the outgoing and incoming sides of both the custom channel pair and the
     * "BungeeCord" channel, with this object receiving incoming messages on both. It then asks the
     * manager to update its server list and registers the event handlers. Messages can arrive as
     * soon as registration completes, which is why plugin is assigned first.
     */
    public BungeeCordListener(CMI plugin) {
        this.plugin = plugin;

        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, outgoingChannel);

        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, incomingChannel, this);

        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, "BungeeCord", this);
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, "BungeeCord");

        this.plugin.getBungeeCordManager().updateServers();
        
        this.plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    CMI plugin;

    /**
     * Channel names for the custom proxy-side component. Messages arriving on incomingChannel are
     * decoded in the second half of onPluginMessageReceived.
     */
    public static final String incomingChannel = "cmib:fromproxy";
    public static final String outgoingChannel = "cmib:fromserver";

    /**
     * Pending cross-server arrivals keyed by player UUID. An entry is written when a
     * CMITeleportChannel message targets this server, and checkTeleportRecords removes it, so each
     * record is used at most once.
     */
    HashMap<UUID, BungeeTeleport> tpMap = new HashMap<UUID, BungeeTeleport>();
    /**
     * Maps a concatenated message key to the millisecond time it was last accepted. A repeat of
     * the same key within 100 ms is ignored. The portal case clears the whole map before adding
     * its own key.
     */
    HashMap<String, Long> teleportTimes = new HashMap<String, Long>();
    
    /**
     * Duplicate suppression state: the text and arrival time of the last accepted chat, staff and
     * private message. The chat fields are also reused by the portal confirmation case, so those
     * two kinds of message share one duplicate check.
     */
    Long lastMessageTime = 0L;
    Long lastStaffMessageTime = 0L;
    Long lastPrivateMessageTime = 0L;
    String lastMessage = "";
    String lastStaffMessage = "";
    String lastPrivateMessage = "";
    
    /**
     * One staged arrival: the target location (which may be null), the value later stored as the
     * player's back location, and the creation time in milliseconds. The creation time lets
     * checkTeleportRecords discard records older than 2000 ms. The setters return this so a record
     * can be built in one chained expression.
     */
    class BungeeTeleport {
        private Location loc;
        private String from;
        private long time = 0L;

        public BungeeTeleport() {
            time = System.currentTimeMillis();
        }

        public Location getLoc() {
            return loc;
        }

        public BungeeTeleport setLoc(Location loc) {
            this.loc = loc;
            return this;
        }

        public long getTime() {
            return time;
        }

        public String getFrom() {
            return from;
        }

        public BungeeTeleport setFrom(String from) {
            this.from = from;
            return this;
        }
    }
    
    /**
     * Uses two decoders. For the "BungeeCord" channel, the first UTF string names the sub-channel:
     * the five standard proxy replies are handled directly, and any other name is treated as a
     * forwarded payload. For the custom incoming channel, a different set of sub-channels is read
     * straight from the stream. Fields must be read in the exact order the sender wrote them,
     * because the stream carries no field names. Most branches catch and print their own errors,
     * so a bad message is logged rather than thrown out of the handler.
     */
    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] data) {
        if (channel.equals("BungeeCord")) {

            // Any message on this channel shows that a proxy is in front of the server. The join
            // handler relies on this flag before it sends its requests.
            plugin.getBungeeCordManager().setBungeeCord(true);

            ByteArrayDataInput input = ByteStreams.newDataInput(data);
            String subChannel = input.readUTF();
            switch (subChannel) {
            // The reply to a GetServer request carries this server's name as the proxy knows it.
            // Other branches compare incoming target names against this value.
            case "GetServer":
                try {
                    String thisServerName = input.readUTF();
                    plugin.getBungeeCordManager().setThisServerName(thisServerName);
                } catch (Error | Exception e) {
                    e.printStackTrace();
                }
                return;
            case "GetServers":
                try {
                    // The proxy sends all server names as one string joined with ", ". Only names
                    // not yet known are added, with no IP or port, and updateServersIp then asks
                    // for the missing addresses. These arrive later through the ServerIP case.
                    String serverList = input.readUTF();

                    for (String serverName : serverList.split(", ")) {
                        if (plugin.getBungeeCordManager().getServer(serverName) == null)
                            plugin.getBungeeCordManager().addServer(new BungeeCordServer(serverName, null, null));
                    }
                    plugin.getBungeeCordManager().updateServersIp();

                } catch (Error | Exception e) {
                    e.printStackTrace();
                }
                return;
            case "PlayerList":
                try {
                    String server = input.readUTF();
                    String playerList = input.readUTF();

                    // An empty list means the server has no players. Returning here leaves any
                    // players already recorded for that server untouched.
                    if (playerList.isEmpty())
                        return;

                    BungeeCordServer targetServer = plugin.getBungeeCordManager().getServer(server);
                    if (targetServer == null) {
                        targetServer = new BungeeCordServer(server, null, null);
                        plugin.getBungeeCordManager().addServer(targetServer);
                    }

                    // Adds players only, skipping names already recorded; players who left are not
                    // removed here. Exceptions in this branch are caught and dropped without being
                    // printed.
                    for (String pName : playerList.split(", ")) {
                        if (targetServer.getPlayer(pName) != null)
                            continue;
                        BungeePlayer bp = new BungeePlayer();
                        bp.setBungeeServer(targetServer);
                        bp.setName(pName);
                        targetServer.addPlayer(bp);
                    }
                    return;

                } catch (Throwable t) {
                }
                return;
            case "UUIDOther":
                try {
                    String playerName = input.readUTF();
                    String playerUuid = input.readUTF();

                    BungeePlayer bp = plugin.getBungeeCordManager().getBungeePlayer(playerName);
                    if (bp != null) {
                        // UUIDOther returns the UUID as 32 hex digits without dashes. The first 16
                        // digits become the most significant 64 bits and the rest the least
                        // significant. BigInteger is used because a half such as
                        // "ffffffffffffffff" is larger than Long.MAX_VALUE; longValue keeps the
                        // low 64 bits, giving -1 in that case. The UUID is stored only for a
                        // player already known by name.
                        UUID uuid = new UUID(new BigInteger(playerUuid.substring(0, 16), 16).longValue(), new BigInteger(playerUuid.substring(16), 16).longValue());
                        bp.setUniqueId(uuid);
                    }

                } catch (Throwable t) {
                    t.printStackTrace();
                }
                return;
            case "ServerIP":
                try {
                    String serverName = input.readUTF();
                    String ip = input.readUTF();
                    // The port is sent as an unsigned short, so it lies in the range 0 to 65535.
                    // Servers that are not yet known are ignored, not created.
                    int port = input.readUnsignedShort();
                    BungeeCordServer serv = plugin.getBungeeCordManager().getServer(serverName);
                    if (serv != null) {
                        serv.setIp(ip);
                        serv.setPort(port);
                        serv.update();
                    }
                } catch (Error | Exception e) {
                    e.printStackTrace();
                }
                return;
            default:
                break;
            }

            // Reached only for sub-channel names not handled above. If the inner switch does not
            // match either, control falls out of this block, and the incomingChannel check below
            // returns because "BungeeCord" is a different channel name.
            try {
                // Forwarded messages carry a length-prefixed payload after the sub-channel name
                byte[] array = new byte[input.readShort()];
                input.readFully(array); // read the byte array sent from our BungeeCord plugin

                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(array));
                switch (subChannel) {
                case "CMIBroadcastSubChannel":
                    try {

                        String sender = dis.readUTF();
                        String message = dis.readUTF();
                        Long time = dis.readLong();
                        // Drops forwarded messages sent more than one second ago. For example, a
                        // message stamped 10,000 ms that arrives at 11,200 ms fails the check
                        // because 11,000 < 11,200.
                        if (time + 1000L < System.currentTimeMillis())
                            return;
                        String clean = CTextManager.clean(message);
                        
                        // The cleaned text is passed to the broadcast command with the console as
                        // sender. This case has no duplicate check, unlike the chat, staff and
                        // private cases.
                        plugin.getCommandManager().performCMICommand(Bukkit.getConsoleSender(), broadcast.class, clean);
                        
                    } catch (Error | Exception e) {
                        e.printStackTrace();
                    }
                    return;

                case "CMIMessageSubChannel":
                    try {
                        String senderServer = dis.readUTF();
                        String senderName = dis.readUTF();
                        String message = dis.readUTF();
                        Long time = dis.readLong();
                        if (time + 1000L < System.currentTimeMillis())
                            return;

                        // Ignores a private message whose text matches the previous one when it
                        // arrives within 100 ms of it. The time and text are recorded only for
                        // messages that pass this check.
                        if (lastPrivateMessage.equals(message) && lastPrivateMessageTime + 100L > System.currentTimeMillis()) {
                            return;
                        }
                        
                        lastPrivateMessageTime = System.currentTimeMillis();
                        lastPrivateMessage = message;
                        
                        String clean = CTextManager.clean(message);
                        
                        plugin.getChatFormatManager().sendMessage(senderServer, senderName, clean);
                        
                    } catch (Error | Exception e) {
                        e.printStackTrace();
                    }
                    return;

                case "CMIStaffSubChannel":
                    try {
                        String senderName = dis.readUTF();
                        String message = dis.readUTF();
                        Long time = dis.readLong();
                        
                        if (time + 1000L < System.currentTimeMillis())
                            return;

                        // Drops the message when a player with exactly the sender's name is online
                        // on this server.
                        if (Bukkit.getPlayerExact(senderName) != null)
                            return;

                        if (lastStaffMessage.equals(message) && lastStaffMessageTime + 100L > System.currentTimeMillis()) {
                            return;
                        }
                        
                        lastStaffMessageTime = System.currentTimeMillis();
                        lastStaffMessage = message;
                        
                        String clean = CTextManager.clean(message);
                        
                        staffmsg.sendStaffMsg(null, senderName, clean);

                    } catch (Error | Exception e) {
                        e.printStackTrace();
                    }
                    return;

                case "CMIChatSubChannel":
                    try {
                        String senderServer = dis.readUTF();
                        String message = dis.readUTF();
                        
                        Long time = dis.readLong();
                        if (time + 1000L < System.currentTimeMillis())
                            return;

                        // The first field is compared against the exact names of online players; a
                        // match drops the message. Identical chat text is then suppressed for 50
                        // ms, a shorter window than the 100 ms used for staff and private
                        // messages.
                        if (Bukkit.getPlayerExact(senderServer) != null)
                            return;

                        if (lastMessage.equals(message) && lastMessageTime + 50L > System.currentTimeMillis()) {
                            return;
                        }
                        
                        lastMessageTime = System.currentTimeMillis();
                        lastMessage = message;
                        
                        String clean = CTextManager.clean(message);
                        
                        plugin.getChatFormatManager().broadcastBungeeMessage(senderServer, clean);
                    } catch (Error | Exception e) {
                        e.printStackTrace();
                    }
                    return;

                // Answers another server's request for this server's players. The reply goes back
                // through the proxy's forward mechanism under the sub-channel name that the
                // CMIPlayerListFeedback case below parses.
                case "CMIPlayerListRequest":
                    try {
                        String remoteServer = dis.readUTF();

                        String list = "";
                        for (Player player_ : Bukkit.getOnlinePlayers()) {

                            if (!list.isEmpty())
                                list += ";;";
                            CMIUser user = plugin.getPlayerManager().getUser(player_);
                            // Each entry is name::displayName::uuid::vanishFlag, and entries are
                            // joined with ";;". For example, two players give
                            // "Alex::Alex::<uuid>::0;;Sam::[S]Sam::<uuid>::1". The flag is 1 only
                            // for vanished users.
                            list += user.getName() + "::" + user.getDisplayName(false) + "::" + user.getUniqueId() + "::" + (user.isVanished() ? 1 : 0);
                        }

                        BungeeCordServer server = plugin.getBungeeCordManager().getServer(remoteServer);
                        // The list is built first, but the reply is sent only when the requesting
                        // server is known here and reports a positive player count.
                        if (server == null || server.getCurrentPlayers() <= 0) {
                            return;
                        }

                        ByteArrayDataOutput out = ByteStreams.newDataOutput();

                        ByteArrayOutputStream bstream = new ByteArrayOutputStream();
                        DataOutputStream msgout = new DataOutputStream(bstream);
                        try {
                            msgout.writeUTF(plugin.getBungeeCordManager().getThisServerName());
                            msgout.writeUTF(list);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Uses the same length-prefixed framing that the receiving side reads at
                        // the start of the forwarded-payload block. The prefix is written as a
                        // short, so the encoded reply must fit in that length.
                        out.writeShort(bstream.toByteArray().length);
                        out.write(bstream.toByteArray());

                        plugin.getBungeeCordManager().forward(server.getName(), "CMIPlayerListFeedback", out.toByteArray());

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return;

                case "CMIPlayerFeedback":
                    try {
                        String server = dis.readUTF();
                        String dataRaw = dis.readUTF();

                        BungeeCordServer s = plugin.getBungeeCordManager().getServer(server);
                        if (s == null)
                            return;

                        // Expects five fields: name::displayName::nickName::uuid::vanishFlag. A
                        // shorter string throws when the array is indexed, and the catch logs it.
                        // When the server is unknown, the message is dropped.
                        String[] data2 = dataRaw.split("::");

                        String name = data2[0];
                        String displayName = data2[1];
                        String nickName = data2[2];
                        UUID uuid = UUID.fromString(data2[3]);
                        boolean vanished = data2[4].equalsIgnoreCase("1");

                        // An existing player keeps its stored UUID; only the display name, vanish
                        // state and nickname are refreshed. A new player is created with the UUID
                        // taken from the message.
                        BungeePlayer pl = s.getPlayer(name);
                        if (pl == null) {
                            pl = new BungeePlayer();
                            pl.setBungeeServer(s);
                            pl.setName(name);
                            pl.setUniqueId(uuid);
                            s.addPlayer(pl);
                        }

                        pl.setPlayerDisplayName(displayName);
                        pl.setVanished(vanished);
                        pl.setNickName(nickName);
                    } catch (Exception | Error t) {
                        t.printStackTrace();
                    }
                    return;

                case "CMIPlayerListFeedback":
                    try {
                        String remoteServer = dis.readUTF();
                        String dataRaw = dis.readUTF();

                        BungeeCordServer server = plugin.getBungeeCordManager().getServer(remoteServer);

                        // Feedback from an unknown server, or from one that reports no players, is
                        // ignored. As a result, the first list for a server that has just been
                        // added with no players is not applied.
                        if (server == null || server.getCurrentPlayers() <= 0) {
                            return;
                        }

                        // Each entry needs four fields. An entry that is short or has a bad UUID
                        // throws out of the loop; later entries are then skipped and the error is
                        // logged by the outer handler.
                        for (String player_ : dataRaw.split(";;")) {
                            String[] parts = player_.split("::");

                            String name = parts[0];
                            String displayName = parts[1];
                            UUID uuid = UUID.fromString(parts[2]);
                            boolean vanished = parts[3].equalsIgnoreCase("1");

                            // Updates a known player in place or adds a new one. This path leaves
                            // the nickname unchanged, because the list format has no nickname
                            // field.
                            BungeePlayer pl = server.getPlayer(name);
                            if (pl == null) {
                                pl = new BungeePlayer();
                                pl.setBungeeServer(server);
                                pl.setName(name);
                                pl.setUniqueId(uuid);
                                server.addPlayer(pl);
                            }

                            pl.setPlayerDisplayName(displayName);
                            pl.setVanished(vanished);
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return;

                case "CMIPortalCSetSubChannel":

                    try {
                        String sourceServer = dis.readUTF();
                        String targetServer = dis.readUTF();
                        String portalName = dis.readUTF();
                        String destination = dis.readUTF();
                        String requester = dis.readUTF();

                        // Builds the duplicate key from the portal name plus the destination, and
                        // keeps it in the same lastMessage and lastMessageTime fields that the
                        // chat case uses.
                        if (lastMessage.equals(portalName + destination) && lastMessageTime + 50L > System.currentTimeMillis()) {
                            return;
                        }
                        
                        lastMessageTime = System.currentTimeMillis();
                        lastMessage = portalName + destination;
                        // Sends the requester a localized confirmation with the source server, the
                        // portal name and the destination. The destination string is converted to
                        // a location to fill the location placeholder.
                        CMILC.info(portals.class.getSimpleName(), plugin.getPlayerManager().getUser(requester), "bungeeSetConfirmed", "[sourceServer]", sourceServer, "[portal]", portalName, "[location]", LC.Location_Full.getLocale(plugin.getPlayerManager().convertStringToLocation(destination)));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return;
                }
            } catch (Exception | Error e) {
                e.printStackTrace();
            }

        }

        // The "BungeeCord" branch above always ends here, since its channel name differs. Only
        // messages on the custom incoming channel continue.
        if (!channel.equalsIgnoreCase(incomingChannel))
            return;

        plugin.getBungeeCordManager().setBungeeCord(true);
        
        // Receiving anything on this channel shows that the proxy-side component is installed. The
        // flag is set once and never cleared here.
        if (!plugin.getBungeeCordManager().isCMIBPresent()) {
            plugin.getBungeeCordManager().setCMIBPresent(true);
        }

        ByteArrayDataInput inBungeeCordChannel = ByteStreams.newDataInput(data);
        switch (inBungeeCordChannel.readUTF()) {
        
        case "CMINetworkInfo":
            // The network type name is mapped through CMIBungeeType.getByName and logged. This
            // server then sends its own information to the proxy in reply.
            String networkType = inBungeeCordChannel.readUTF();

            plugin.getBungeeCordManager().setNetworkType(CMIBungeeType.getByName(networkType));

            CMIMessages.consoleMessage(CMI.getInstance().prefix + "&3CMI detected &6" + plugin.getBungeeCordManager().getNetworkType() + " &3network");

            plugin.getBungeeCordManager().sendServerInformationToBungee();

            break;
        case "CMITeleportChannel":
            String bServer = inBungeeCordChannel.readUTF();
            UUID uuid = UUID.fromString(inBungeeCordChannel.readUTF());
            String dLoc = inBungeeCordChannel.readUTF();
            String from = inBungeeCordChannel.readUTF();
            String side = inBungeeCordChannel.readUTF();

            // The duplicate key is the target server, UUID and destination joined without
            // separators. The key is recorded before the target server is checked, so messages
            // meant for other servers also fill the map.
            Long time = teleportTimes.get(bServer + uuid.toString() + dLoc);
            if (time != null && time + 100L > System.currentTimeMillis())
                return;

            teleportTimes.put(bServer + uuid.toString() + dLoc, System.currentTimeMillis());

            // Without a name from GetServer or ServerListFeedback, this server cannot tell whether
            // it is the target, so the teleport is dropped.
            if (plugin.getBungeeCordManager().getThisServerName() == null)
                return;

            if (!plugin.getBungeeCordManager().getThisServerName().equalsIgnoreCase(bServer))
                return;

            CMILocation CMIlocation = null;
            // An empty destination leaves the location null. The player is then not moved, and
            // only the back location is set. A destination that is not empty but cannot be
            // converted cancels the record.
            if (!dLoc.isEmpty()) {
                CMIlocation = plugin.getPlayerManager().convertStringToLocation(dLoc);
                if (CMIlocation == null)
                    return;
            }

            // Stores the record and tries to apply it at once. If no online player is returned for
            // the UUID, the record stays in tpMap until the join handler calls
            // checkTeleportRecords, which must happen within 2000 ms of this line.
            tpMap.put(uuid, new BungeeTeleport().setLoc(CMIlocation).setFrom(from));
            checkTeleportRecords(CMIUser.getOnlinePlayer(uuid));
            break;

        case "CMIPortalSetSubChannel":

            bServer = inBungeeCordChannel.readUTF();
            String server = inBungeeCordChannel.readUTF();
            String portalName = inBungeeCordChannel.readUTF();
            dLoc = inBungeeCordChannel.readUTF();

            String requester = inBungeeCordChannel.readUTF();

            if (plugin.getBungeeCordManager().getThisServerName() == null)
                return;

            if (!plugin.getBungeeCordManager().getThisServerName().equalsIgnoreCase(server))
                return;

            CMIPortal portal = plugin.getPortalManager().getByName(portalName);
            if (portal == null)
                return;

            // Repeats of the same portal, destination and server pair within 100 ms are ignored.
            // Clearing the map also discards every pending teleport duplicate key.
            Long TLtime = teleportTimes.get(bServer + server + portalName + dLoc);
            if (TLtime != null && TLtime + 100L > System.currentTimeMillis())
                return;

            teleportTimes.clear();
            teleportTimes.put(bServer + server + portalName + dLoc, System.currentTimeMillis());

            // Points the portal at the remote server and location, then saves all portals so the
            // change persists.
            portal.setBungeeServer(bServer);
            portal.setBungeeLocation(dLoc);
            plugin.getPortalManager().savePortals();

            // The confirmation goes to the server where the requester currently is, as recorded in
            // the manager. thisServerName holds that server's name, not this server's. If the
            // requester is not found on any server, no response is sent.
            BungeeCordServer reqServer = plugin.getBungeeCordManager().getPlayerServer(requester);
            if (reqServer == null)
                return;

            final String thisServerName = reqServer.getName();
            final String uuidFinal = requester;
            final String portalNameFinal = portalName;
            final String destinationFinal = dLoc;
            CMIScheduler.runTaskLater(() -> plugin.getBungeeCordManager().sendPortalSetSuccessResponse(uuidFinal, thisServerName, portalNameFinal, destinationFinal), 5L);

            break;
        case "CMIBungeeCommandEvent":
            String uuidString = inBungeeCordChannel.readUTF();
            String cCommand = inBungeeCordChannel.readUTF();
            String otherPluginCommand = inBungeeCordChannel.readUTF();

            UUID playeruuid = UUID.fromString(uuidString);
            CMIUser user = plugin.getPlayerManager().getUser(playeruuid);
            if (user == null)
                return;

            // Captures the AFK state when the message arrives. The delayed task clears AFK only if
            // the user was AFK then and still is, and then refreshes the AFK tracking in either
            // case.
            boolean afk = user.isAfk();
            final UUID senderUuid = playeruuid;

            if (plugin.getAfkManager().isDisableOnCommand()) {

                CMIScheduler.runTaskLater(() -> {
                    // The task looks up the user for the UUID read above.
                    CMIUser u = plugin.getPlayerManager().getUser(senderUuid);
                    if (u == null)
                        return;

                    if (afk && u.isAfk())
                        u.setAfk(false, CMIAfkEnterEvent.AfkType.auto);

                    plugin.getAfkManager().updateUser(u);
                }, 1L);

            }

            break;
        case "PlayerDisconnectEvent":
            uuidString = inBungeeCordChannel.readUTF();
            String playerName = inBungeeCordChannel.readUTF();
            String cServer = inBungeeCordChannel.readUTF();

            playeruuid = UUID.fromString(uuidString);

            user = plugin.getPlayerManager().getUser(playeruuid);

            // When the proxy cannot name the server, the player is removed from every known
            // server, using the stored name or, if the user is unknown, the UUID string. When the
            // server is named, only that server is updated, using the name from the message.
            String pn = user == null ? playeruuid.toString() : user.getName();

            if (cServer.equalsIgnoreCase("unknown")) {
                for (Map.Entry<String, BungeeCordServer> conn : plugin.getBungeeCordManager().getServers().entrySet()) {
                    conn.getValue().removePlayer(playeruuid, pn);
                }
                break;
            }

            BungeeCordServer serv = plugin.getBungeeCordManager().getServer(cServer);
            if (serv != null) {
                serv.removePlayer(playeruuid, playerName);
            }

            break;
        case "PlayerListFeedback":
            try {
                inBungeeCordChannel.readUTF();
                // The first string is skipped. The second has the form "server;:entries", split at
                // the first ";:" only. For example, "lobby;:Alex::<uuid>;;Sam::<uuid>" gives the
                // server "lobby" and two entries.
                String[] dataArray = inBungeeCordChannel.readUTF().split(";:", 2);

                if (dataArray.length < 2)
                    return;

                server = dataArray[0];
                String dataString = dataArray[1];

                BungeeCordServer s = plugin.getBungeeCordManager().getServer(server);
                if (s != null) {

                    // Copies the current players by UUID before clearing, so a returning UUID
                    // reuses its old BungeePlayer and keeps fields this message does not carry. If
                    // an entry has a malformed UUID, the exception ends the rebuild, the server
                    // keeps only the entries added before it, and the catch logs the error.
                    Map<?, BungeePlayer> old = new ConcurrentHashMap<>(s.getPlayersMapUUID());
                    s.clearPlayers();

                    for (String q : dataString.split(";;")) {

                        // Entries without "::" are skipped. Otherwise, the part before the first
                        // "::" is the name and the part after it is the UUID.
                        if (!q.contains("::"))
                            continue;

                        String pn2 = q.split("::")[0];
                        String uuid2 = q.split("::")[1];

                        UUID uid = UUID.fromString(uuid2);

                        BungeePlayer pl = old.get(uid);
                        if (pl == null)
                            pl = new BungeePlayer();

                        pl.setName(pn2);
                        pl.setUniqueId(uid);
                        pl.setBungeeServer(s);
                        s.addPlayer(pl);
                    }

                }

            } catch (Throwable t) {
                t.printStackTrace();
            }
            return;
            
        case "CMITalksWith":
            try {     
                String sender = inBungeeCordChannel.readUTF();
                String target = inBungeeCordChannel.readUTF();
                
                // Records who the target should reply to. The join handler asks for this pairing
                // through withWhomHeTalks.
                plugin.getUtilManager().addMessageReplyToBySender(target, sender);
            } catch (Error | Exception e) {
                e.printStackTrace();
            }
            return;
        case "ServerListFeedback":
            try {
                String src = inBungeeCordChannel.readUTF();
                // The payload has the form "name;:ip;:port;:motd", split into at most four parts,
                // so a MOTD that contains ";:" stays whole. A port that is not a number throws,
                // and the catch logs it.
                String[] dataArray = inBungeeCordChannel.readUTF().split(";:", 4);

                if (dataArray.length >= 4) {

                    server = dataArray[0];
                    String sIp = dataArray[1];
                    int sPort = Integer.parseInt(dataArray[2]);
                    String sMotd = dataArray[3];

                    BungeeCordServer s = plugin.getBungeeCordManager().getServer(server);
                    if (s == null)
                        s = new BungeeCordServer(server, sIp, sPort);
                    else {
                        s.setIp(sIp);
                        s.setPort(sPort);
                    }

                    s.setMotd(sMotd);
                    // addServer is called for both new and existing servers. The first field of
                    // the message is then stored as this server's name.
                    plugin.getBungeeCordManager().addServer(s);

                    plugin.getBungeeCordManager().setThisServerName(src);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return;
        case "ServerConnectEvent":
            playeruuid = UUID.fromString(inBungeeCordChannel.readUTF());
            playerName = inBungeeCordChannel.readUTF();
            cServer = inBungeeCordChannel.readUTF();

            user = plugin.getPlayerManager().getUser(playeruuid);

            String pl = user == null ? playerName : user.getName();

            // Removes the player from every known server before adding them to the destination, so
            // each player is listed on at most one server. The destination server is created with
            // no address if it is unknown.
            for (Map.Entry<String, BungeeCordServer> conn : plugin.getBungeeCordManager().getServers().entrySet()) {
                conn.getValue().removePlayer(playeruuid, playerName);
            }

            BungeeCordServer s = plugin.getBungeeCordManager().getServer(cServer);
            if (s == null) {
                s = new BungeeCordServer(cServer, null, null);
                plugin.getBungeeCordManager().addServer(s);
            }

            BungeePlayer bp = s.getPlayer(playeruuid);
            if (bp == null) {
                bp = new BungeePlayer();
                bp.setUniqueId(playeruuid);
                bp.setName(playerName);
            }
            bp.setBungeeServer(s);

            s.addPlayer(bp);
            break;
        case "CMIServerSwitchEvent":
            uuidString = inBungeeCordChannel.readUTF();
            playerName = inBungeeCordChannel.readUTF();
            String oldServerName = inBungeeCordChannel.readUTF();
            String newServerName = inBungeeCordChannel.readUTF();

            uuid = UUID.fromString(uuidString);

            user = plugin.getPlayerManager().getUser(uuid);

            pn = user == null ? uuid.toString() : user.getName();

            // Same relocation as a connect event. In addition, it stores the previous server and
            // the switch time, both of which are left empty (null and 0) when the old server name
            // is blank.
            for (Map.Entry<String, BungeeCordServer> conn : plugin.getBungeeCordManager().getServers().entrySet()) {
                conn.getValue().removePlayer(uuid, playerName);
            }

            s = plugin.getBungeeCordManager().getServer(newServerName);
            if (s == null) {
                s = new BungeeCordServer(newServerName, null, null);
                plugin.getBungeeCordManager().addServer(s);
            }

            bp = s.getPlayer(uuid);
            if (bp == null) {
                bp = new BungeePlayer();
                bp.setUniqueId(uuid);
                bp.setName(playerName);
            }
            bp.setBungeeServer(s);
            bp.setPreviousServer(oldServerName.isEmpty() ? null : oldServerName);
            bp.setServerSwitchTime(oldServerName.isEmpty() ? 0 : System.currentTimeMillis());

            s.addPlayer(bp);

            // Runs only when the option is enabled, the player arrived on this server and their
            // user record exists. After a delay of 20, the back location is set to
            // "oldServer;Unknown".
            if (plugin.getBungeeCordManager().isBackToPreviousServer() && newServerName.equalsIgnoreCase(plugin.getBungeeCordManager().getThisServerName()) && user != null) {

                final CMIUser backUser = user;
                CMIScheduler.runTaskLater(() -> backUser.setBungeeBackLocation(oldServerName + ";" + "Unknown"), 20);

            }

            break;
        }
    }

    /**
     * Does nothing unless support is enabled and a proxy has already been detected by an earlier
     * plugin message. It then schedules three follow-ups with delays of 5, 10 and 40: first the
     * teleport and reply-partner check, then the server and player list requests, then announcing
     * the player and refreshing servers. Plugin messages travel over a connected player's link, so
     * the requests are sent only after someone has joined.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerJoinEvent(PlayerJoinEvent event) {
        final Player player = event.getPlayer();

        if (!plugin.getBungeeCordManager().isEnabledSupport())
            return;

        if (!plugin.getBungeeCordManager().isBungeeCord())
            return;

        CMIScheduler.runTaskLater(() -> {
            plugin.getBungeeCordManager().sendServerListRequest();
            plugin.getBungeeCordManager().sendPlayerListRequest();
        }, 10);

        CMIScheduler.runTaskLater(() -> {
            checkTeleportRecords(player);

            plugin.getBungeeCordManager().withWhomHeTalks(player.getName());

        }, 5);

        CMIScheduler.runTaskLater(() -> {
            // The player may have left during the delay; in that case only the server refresh
            // runs.
            if (player.isOnline()) {
                plugin.getBungeeCordManager().sendNewPlayerInfoToNetwork(player);
            }

            plugin.getBungeeCordManager().updateServers();
        }, 40);
    }

    /**
     * Completes a staged cross-server arrival. The back location is cleared on every call that
     * gets a player, even when no record exists. The record is removed before any check, so it
     * applies at most once. It is ignored when the player is offline or the record is older than
     * 2000 ms; for example, a record made at 5,000 ms and checked at 7,500 ms fails because 7,000
     * < 7,500. Otherwise, the back location is set after a delay of 30, and the player is
     * teleported at once when a location is present.
     */
    private void checkTeleportRecords(Player player) {
        if (player == null)
            return;
        CMIUser user = CMIUser.getUser(player);

        if (user != null)
            user.setBungeeBackLocation(null);

        BungeeTeleport bRequest = tpMap.remove(player.getUniqueId());
        if (bRequest == null)
            return;
        if (!player.isOnline())
            return;
        if (bRequest.getTime() + 2000L < System.currentTimeMillis())
            return;

        if (user != null) {
            CMIScheduler.runTaskLater(() -> user.setBungeeBackLocation(bRequest.getFrom()), 30L);
        }
        if (bRequest.getLoc() != null)
            plugin.getTeleportHandler().teleportPlayer(player, bRequest.getLoc(), true, CMITeleportType.Bungee);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerQuitEvent(PlayerQuitEvent event) {

    }
}
