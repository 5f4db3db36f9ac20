// Stand-in for the game's server classes (net.minecraft.server.network): a playing player's connection.
package net.minecraft.server.network;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;

import standin.StandInServer;

/**
 * There is no game client here: sent packets are kept (the last {@link #KEPT_PACKETS}) so the server or a test can
 * look at what a player was sent, and each is printed to the online player like a message, as
 * "packet Name{field=value, ...}".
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
        CraftPlayer bukkit = player.getBukkitEntity();
        if (bukkit != null && bukkit.isOnline() && Bukkit.getServer() instanceof StandInServer)
            ((StandInServer) Bukkit.getServer()).getOutput().print(bukkit.getName(), "packet " + describe(packet));
    }

    /** The packet's class name and its fields; values without a text form of their own show their type, lists their size. */
    static String describe(Object packet) {
        StringBuilder sb = new StringBuilder(packet.getClass().getSimpleName()).append('{');
        boolean first = true;
        for (Field field : packet.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()))
                continue;
            Object value;
            try {
                field.setAccessible(true);
                value = field.get(packet);
            } catch (ReflectiveOperationException | RuntimeException e) {
                continue;
            }
            if (!first)
                sb.append(", ");
            first = false;
            sb.append(field.getName()).append('=').append(text(value));
        }
        return sb.append('}').toString();
    }

    private static String text(Object value) {
        if (value == null || value instanceof Number || value instanceof CharSequence || value instanceof Boolean || value instanceof java.util.UUID
            || value instanceof Enum)
            return String.valueOf(value);
        if (value instanceof int[])
            return java.util.Arrays.toString((int[]) value);
        if (value instanceof java.util.Collection)
            return "[" + ((java.util.Collection<?>) value).size() + " values]";
        try {
            if (value.getClass().getMethod("toString").getDeclaringClass() != Object.class)
                return value.toString();
        } catch (NoSuchMethodException e) {
        }
        return value.getClass().getSimpleName();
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
