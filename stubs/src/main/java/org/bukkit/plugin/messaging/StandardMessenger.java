// Stand-in for the game server API (org.bukkit): the server's messenger, channel registrations in memory.
package org.bukkit.plugin.messaging;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class StandardMessenger implements Messenger {
    /**
     * Outgoing entries are keyed by plug-in name, so two plug-in objects with the same name share
     * registrations; Bukkit keys them by the plug-in itself.
     */
    private final Set<String[]> outgoing = new LinkedHashSet<>();
    private final CopyOnWriteArrayList<PluginMessageListenerRegistration> incoming = new CopyOnWriteArrayList<>();

    /** Accepts "namespace:name" and the legacy "BungeeCord"; reserved: REGISTER / UNREGISTER. */
    public static String validateAndCorrectChannel(String channel) {
        if (channel == null)
            throw new IllegalArgumentException("Channel cannot be null");
        if (channel.equals("BungeeCord"))
            return "bungeecord:main";
        // Kept as is here; Bukkit turns bungeecord:main back into BungeeCord.
        if (channel.equals("bungeecord:main"))
            return channel;
        if (channel.length() > MAX_CHANNEL_SIZE)
            throw new ChannelNameTooLongException(channel);
        if (channel.indexOf(':') == -1)
            throw new IllegalArgumentException("Channel must contain : separator (attempted to use " + channel + ")");
        if (!channel.toLowerCase(java.util.Locale.ROOT).equals(channel))
            throw new IllegalArgumentException("Channel must be entirely lowercase (attempted to use " + channel + ")");
        return channel;
    }

    @Override
    public boolean isReservedChannel(String channel) {
        channel = validateAndCorrectChannel(channel);
        return channel.equals("minecraft:register") || channel.equals("minecraft:unregister");
    }

    @Override
    public synchronized void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        channel = validateAndCorrectChannel(channel);
        if (isReservedChannel(channel))
            throw new ReservedChannelException(channel);
        if (!isOutgoingChannelRegistered(plugin, channel))
            outgoing.add(new String[] { plugin.getName(), channel });
    }

    @Override
    public synchronized void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
        String c = validateAndCorrectChannel(channel);
        outgoing.removeIf(e -> e[0].equals(plugin.getName()) && e[1].equals(c));
    }

    @Override
    public synchronized void unregisterOutgoingPluginChannel(Plugin plugin) {
        outgoing.removeIf(e -> e[0].equals(plugin.getName()));
    }

    @Override
    public PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        channel = validateAndCorrectChannel(channel);
        if (isReservedChannel(channel))
            throw new ReservedChannelException(channel);
        if (listener == null)
            throw new IllegalArgumentException("Listener cannot be null");
        PluginMessageListenerRegistration r = new PluginMessageListenerRegistration(this, plugin, channel, listener);
        // A repeated registration is added again, so its listener then gets each message twice;
        // Bukkit throws IllegalArgumentException for one it already holds.
        incoming.add(r);
        return r;
    }

    @Override
    public void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        String c = validateAndCorrectChannel(channel);
        incoming.removeIf(r -> r.getPlugin().equals(plugin) && r.getChannel().equals(c) && r.getListener() == listener);
    }

    @Override
    public void unregisterIncomingPluginChannel(Plugin plugin, String channel) {
        String c = validateAndCorrectChannel(channel);
        incoming.removeIf(r -> r.getPlugin().equals(plugin) && r.getChannel().equals(c));
    }

    @Override
    public void unregisterIncomingPluginChannel(Plugin plugin) {
        incoming.removeIf(r -> r.getPlugin().equals(plugin));
    }

    @Override
    public synchronized Set<String> getOutgoingChannels() {
        // Returns a fresh modifiable set, as do the other getters here; Bukkit's getters return
        // immutable sets.
        Set<String> out = new LinkedHashSet<>();
        for (String[] e : outgoing)
            out.add(e[1]);
        return out;
    }

    @Override
    public synchronized Set<String> getOutgoingChannels(Plugin plugin) {
        Set<String> out = new LinkedHashSet<>();
        for (String[] e : outgoing)
            if (e[0].equals(plugin.getName()))
                out.add(e[1]);
        return out;
    }

    @Override
    public Set<String> getIncomingChannels() {
        Set<String> out = new LinkedHashSet<>();
        for (PluginMessageListenerRegistration r : incoming)
            out.add(r.getChannel());
        return out;
    }

    @Override
    public Set<String> getIncomingChannels(Plugin plugin) {
        Set<String> out = new LinkedHashSet<>();
        for (PluginMessageListenerRegistration r : incoming)
            if (r.getPlugin().equals(plugin))
                out.add(r.getChannel());
        return out;
    }

    @Override
    public Set<PluginMessageListenerRegistration> getIncomingChannelRegistrations(Plugin plugin) {
        Set<PluginMessageListenerRegistration> out = new HashSet<>();
        for (PluginMessageListenerRegistration r : incoming)
            if (r.getPlugin().equals(plugin))
                out.add(r);
        return out;
    }

    @Override
    public Set<PluginMessageListenerRegistration> getIncomingChannelRegistrations(String channel) {
        String c = validateAndCorrectChannel(channel);
        Set<PluginMessageListenerRegistration> out = new HashSet<>();
        for (PluginMessageListenerRegistration r : incoming)
            if (r.getChannel().equals(c))
                out.add(r);
        return out;
    }

    @Override
    public Set<PluginMessageListenerRegistration> getIncomingChannelRegistrations(Plugin plugin, String channel) {
        String c = validateAndCorrectChannel(channel);
        Set<PluginMessageListenerRegistration> out = new HashSet<>();
        for (PluginMessageListenerRegistration r : incoming)
            if (r.getPlugin().equals(plugin) && r.getChannel().equals(c))
                out.add(r);
        return out;
    }

    @Override
    public boolean isRegistrationValid(PluginMessageListenerRegistration registration) {
        return incoming.contains(registration);
    }

    @Override
    public boolean isIncomingChannelRegistered(Plugin plugin, String channel) {
        String c = validateAndCorrectChannel(channel);
        for (PluginMessageListenerRegistration r : incoming)
            if (r.getPlugin().equals(plugin) && r.getChannel().equals(c))
                return true;
        return false;
    }

    @Override
    public synchronized boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        String c = validateAndCorrectChannel(channel);
        for (String[] e : outgoing)
            if (e[0].equals(plugin.getName()) && e[1].equals(c))
                return true;
        return false;
    }

    @Override
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        String c = validateAndCorrectChannel(channel);
        for (PluginMessageListenerRegistration r : incoming) {
            if (!r.getChannel().equals(c))
                continue;
            try {
                // Listeners get the channel as passed, not the corrected name c, and a null source
                // or message is not rejected as it is in Bukkit.
                r.getListener().onPluginMessageReceived(channel, source, message);
            } catch (Throwable t) {
                r.getPlugin().getLogger().log(java.util.logging.Level.WARNING, "Could not pass incoming plugin message to " + r.getPlugin(), t);
            }
        }
    }

    /** A channel name longer than {@link Messenger#MAX_CHANNEL_SIZE}. */
    public static class ChannelNameTooLongException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public ChannelNameTooLongException(String channel) {
            super("Attempted to send a Plugin Message to a channel that was too large. The maximum length a channel may be is " + MAX_CHANNEL_SIZE + " chars (attempted " + channel.length() + ").");
        }
    }
}
