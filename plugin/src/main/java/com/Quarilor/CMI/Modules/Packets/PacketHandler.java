package com.Quarilor.CMI.Modules.Packets;

import io.netty.channel.ChannelDuplexHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Sits in one player's network pipeline (put there by PacketInjector, one per player). No built
 * feature reads or changes packets yet, so they pass through both ways unchanged.
 */
public class PacketHandler extends ChannelDuplexHandler {

    /** Packet-only entities shown to players, by the id a click on them carries. */
    private static final Map<Integer, FakeInfo> fakeEntities = new ConcurrentHashMap<>();

    private final Player player;

    public PacketHandler(Player player) {
        this.player = player;
    }

    /**
     * Keeps a packet-only entity so that a click on its id can be traced back to what it stands for.
     */
    public static void addFakeEntity(FakeInfo info) {
        fakeEntities.put(info.getId(), info);
    }

    /** Keeps a hologram's click entity (as addFakeEntity(FakeInfo)); the hologram is what a click on it stands for. */
    public static void addFakeEntity(com.Quarilor.CMI.Modules.Holograms_v2.FakeEntityInfo info) {
        FakeInfo fake = new FakeInfo().setId(info.getId()).setObj(info.getObject()).setPlayer(org.bukkit.Bukkit.getPlayer(info.getPlayerUUID()));
        fake.setEntity(info.getEntity());
        addFakeEntity(fake);
    }

    /** Forgets every packet-only entity. */
    public static void clearFakeEntities() {
        fakeEntities.clear();
    }
}
