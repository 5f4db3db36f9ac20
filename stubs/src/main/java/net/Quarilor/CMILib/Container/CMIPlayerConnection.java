// Replacement of the maker's library: sending game packets to a player's connection.
package net.Quarilor.CMILib.Container;

import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;

import net.minecraft.network.protocol.Packet;

public class CMIPlayerConnection {

    /** Sends a game packet to the player's client; nothing when the player has no connection. */
    public static void sendPacket(Player player, Object packet) {
        if (!(player instanceof CraftPlayer) || !(packet instanceof Packet))
            return;
        CraftPlayer craft = (CraftPlayer) player;
        if (craft.getHandle() != null && craft.getHandle().connection != null)
            craft.getHandle().connection.send((Packet<?>) packet);
    }
}
