// Stand-in for the game's server classes (net.minecraft.network.protocol): a network message.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
}
