package com.Quarilor.CMI.Modules.Packets;

import io.netty.channel.ChannelDuplexHandler;

import org.bukkit.entity.Player;

/**
 * Sits in one player's network pipeline (put there by PacketInjector, one per player). No built
 * feature reads or changes packets yet, so they pass through both ways unchanged.
 */
public class PacketHandler extends ChannelDuplexHandler {

    private final Player player;

    public PacketHandler(Player player) {
        this.player = player;
    }
}
