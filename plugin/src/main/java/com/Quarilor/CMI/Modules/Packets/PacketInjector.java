/*
 * Attaches and detaches a per-player Netty handler named "CMIPacketInjector" in each player's
 * connection pipeline, placed just before the "packet_handler" entry. The constructor resolves
 * three reflective fields once, chosen by the running server version: player to connection,
 * connection to network manager, and network manager to channel. addPlayer and removePlayer follow
 * that chain through getNetworkManager and getChannel to reach the Channel, then edit its
 * pipeline. Each public operation stops early while the CMI plugin is disabled, and any failure is
 * printed as a stack trace instead of being thrown to the caller.
 */
package com.Quarilor.CMI.Modules.Packets;

import com.Quarilor.CMI.CMI;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;

import java.lang.reflect.Field;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.Version.Version;
import net.minecraft.network.NetworkManager;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class PacketInjector {

    private Field EntityPlayer_playerConnection;
    private Class<?> PlayerConnection;
    private Field PlayerConnection_networkManager;
    private Class<?> NetworkManager;
    private Field channel;

    public PacketInjector() {

        // Each later version check overwrites the names set by earlier ones, so the checks must
        // stay in ascending version order. For example, on v1_20_R4 the trace ends with player
        // connection "c", network manager "e" and channel "n".
        if (Version.isCurrentEqualOrHigher(Version.v1_17_R1)) {
            // Obfuscated server field names change between versions
            String playerConnectionFieldName = "b";
            String networkManagerFieldName = "a";
            String channelFieldName = "k";

            if (Version.isCurrentEqualOrHigher(Version.v1_18_R2))
                channelFieldName = "m";

            if (Version.isCurrentEqualOrHigher(Version.v1_19_R1))
                networkManagerFieldName = "b";
            if (Version.isCurrentEqualOrHigher(Version.v1_19_R3))
                networkManagerFieldName = "h";
            if (Version.isCurrentEqualOrHigher(Version.v1_20_R1))
                playerConnectionFieldName = "c";
            if (Version.isCurrentEqualOrHigher(Version.v1_20_R2)) {
                channelFieldName = "n";
                networkManagerFieldName = "c";
            }
            if (Version.isCurrentEqualOrHigher(Version.v1_20_R4)) {
                networkManagerFieldName = "e";
            }
            if (Version.isCurrentEqualOrHigher(Version.v1_21_R2)) {
                playerConnectionFieldName = "f";
            }

            if (Version.isCurrentEqualOrHigher(Version.v1_21_R5)) {
                playerConnectionFieldName = "g";
            }
            
            try {
                // Class.getField finds only public fields, including inherited ones, while the
                // getField helper below finds only fields declared on that exact class.
                EntityPlayer_playerConnection = EntityPlayer.class.getField(playerConnectionFieldName);

                // From v1_20_R2 the network manager field is looked up on
                // ServerCommonPacketListenerImpl instead of PlayerConnection.
                if (Version.isCurrentEqualOrHigher(Version.v1_20_R2)) {
                    PlayerConnection_networkManager = getField(ServerCommonPacketListenerImpl.class, networkManagerFieldName);
                } else {
                    PlayerConnection_networkManager = getField(PlayerConnection.class, networkManagerFieldName);
                }

                channel = getField(NetworkManager.class, channelFieldName);
            } catch (Throwable e) {
                e.printStackTrace();
            }

        } else {
            // On older servers the classes are loaded by name from the version-specific server
            // package.
            try {
                EntityPlayer_playerConnection = getField(getClass("{nms}.EntityPlayer"), "playerConnection");
                PlayerConnection = getClass("{nms}.PlayerConnection");
                PlayerConnection_networkManager = getField(PlayerConnection, "networkManager");
                NetworkManager = getClass("{nms}.NetworkManager");
                channel = getField(NetworkManager, "channel");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * getDeclaredField ignores superclass fields, and setAccessible allows private fields to be
     * read.
     */
    public Field getField(Class<?> clazz, String fieldName) throws NoSuchFieldException {
        Field field = clazz.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field;
    }

    @Deprecated
    private Class<?> getClass(String className) {
        try {
            // Takes the fourth dot-separated segment (index 3) of the running server class's
            // package name. On any failure this method returns null.
            String version = Bukkit.getServer().getClass().getPackage().getName().replace(".", ",").split(",")[3];
            return Class.forName(className.replace("{nms}", "net.minecraft.server." + version).replace("{nm}", "net.minecraft." + version).replace("{cb}", "org.bukkit.craftbukkit.." + version));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public void addPlayer(Player player) {
        try {
            if (!CMI.getInstance().isEnabled())
                return;

            // Reads player to connection to network manager to channel. A null channel means there
            // is nothing to inject into.
            Channel channel = getChannel(getNetworkManager(CMILib.getInstance().getReflectionManager().getNmsPlayer(player)));

            if (channel == null)
                return;

            // If no handler has this name, one is inserted. Otherwise the existing one is
            // replaced, so the new PacketHandler is bound to the current Player object and the
            // name is never added twice.
            if (channel.pipeline().get("CMIPacketInjector") == null) {
                PacketHandler packetHandler = new PacketHandler(player);
                // Checks a second time because the plugin may have been disabled while the handler
                // was being built.
                if (!CMI.getInstance().isEnabled())
                    return;

                try {
                    // Netty throws if "packet_handler" is absent or the name is already taken.
                    // That error is caught here so it cannot end the player's setup.
                    channel.pipeline().addBefore("packet_handler", "CMIPacketInjector", packetHandler);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else {
                PacketHandler packetHandler = new PacketHandler(player);
                ChannelHandler inj = channel.pipeline().get("CMIPacketInjector");
                channel.pipeline().replace(inj, "CMIPacketInjector", packetHandler);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    } 

    public void removePlayer(Player player) {

        // A null player returns before any reflection is done.
        if (player == null)
            return;

        try {
            if (!CMI.getInstance().isEnabled())
                return;

            Channel channel = getChannel(getNetworkManager(CMILib.getInstance().getReflectionManager().getNmsPlayer(player)));
            if (channel != null) {
                if (channel.pipeline().get("CMIPacketInjector") != null) {
                    // Checks again just before the pipeline is changed, matching addPlayer.
                    if (!CMI.getInstance().isEnabled())
                        return;
                    channel.pipeline().remove("CMIPacketInjector");
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes two reflective reads with the fields resolved in the constructor, so it depends on the
     * constructor having set both of them.
     */
    private Object getNetworkManager(Object entityplayer) {
        Object pconnection = CMILib.getInstance().getReflectionManager().getFieldValue(EntityPlayer_playerConnection, entityplayer);
        return CMILib.getInstance().getReflectionManager().getFieldValue(PlayerConnection_networkManager, pconnection);
    }

    /**
     * Returns null when the plugin is disabled or the read fails. Both callers treat null as
     * nothing to do.
     */
    private Channel getChannel(Object networkManager) {
        if (!CMI.getInstance().isEnabled())
            return null;

        Channel channel = null;
        try {
            channel = (Channel) CMILib.getInstance().getReflectionManager().getFieldValue(this.channel, networkManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channel;
    }

}
