// Stand-in for the game's server classes (net.minecraft.network.protocol.game): the game client's side of play packets.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
}
