// Stand-in for the game's server classes (net.minecraft.server.network): a playing player's connection.
package net.minecraft.server.network;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import org.bukkit.Location;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;

/**
 * There is no game client here: sent packets are kept (the last {@link #KEPT_PACKETS}) so the server or a test can
 * look at what a player was sent. The server may subclass this to show them.
 */
public class ServerGamePacketListenerImpl {
    public static final int KEPT_PACKETS = 256;

    public final ServerPlayer player;
    private final Deque<Packet<?>> sent = new ArrayDeque<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(Packet<?> packet) {
        if (packet == null)
            return;
        synchronized (sent) {
            sent.addLast(packet);
            while (sent.size() > KEPT_PACKETS)
                sent.removeFirst();
        }
    }

    /** The packets sent so far (oldest first). */
    public List<Packet<?>> getSentPackets() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }

    /** Moves the player within the current world (through the server API player, so the teleport event fires). */
    public void teleport(double x, double y, double z, float yaw, float pitch, TeleportCause cause) {
        CraftPlayer bukkit = player.getBukkitEntity();
        if (bukkit.teleport(new Location(bukkit.getWorld(), x, y, z, yaw, pitch), cause))
            player.absSnapTo(x, y, z, yaw, pitch);
    }
}
