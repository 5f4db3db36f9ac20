// Stand-in for the game's server classes (net.minecraft.network.protocol.game): tells a client an entity's data values.
package net.minecraft.network.protocol.game;

import java.util.Collections;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.SynchedEntityData;

public record ClientboundSetEntityDataPacket(int id, List<SynchedEntityData.DataValue<?>> packedItems) implements Packet<ClientGamePacketListener> {
    /** A null list (nothing changed) is sent as an empty one. */
    public ClientboundSetEntityDataPacket {
        packedItems = packedItems == null ? Collections.emptyList() : List.copyOf(packedItems);
    }
}
