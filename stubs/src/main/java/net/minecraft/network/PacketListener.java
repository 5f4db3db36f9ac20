// Stand-in for the game's server classes (net.minecraft.network): the receiving side of packets.
package net.minecraft.network;

public interface PacketListener {
}
