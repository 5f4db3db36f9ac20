// Stand-in for the game's server classes (net.minecraft.network): a player's network connection.
package net.minecraft.network;

import io.netty.channel.Channel;

/**
 * Holds the connection's channel. The plug-in finds the channel field by the game's obfuscated field name, which
 * differs by game version ("k", "m", "n"), so each of those names refers to the same channel.
 */
public class NetworkManager {
    private Channel k;
    private Channel m;
    private Channel n;

    public NetworkManager(Channel channel) {
        this.k = channel;
        this.m = channel;
        this.n = channel;
    }

    public Channel getChannel() {
        return n;
    }
}
