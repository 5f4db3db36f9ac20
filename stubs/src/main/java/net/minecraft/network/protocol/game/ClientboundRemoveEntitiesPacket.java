// Stand-in for the game's server classes (net.minecraft.network.protocol.game): tells a client entities are gone.
package net.minecraft.network.protocol.game;

import java.util.Arrays;

import net.minecraft.network.protocol.Packet;

public class ClientboundRemoveEntitiesPacket implements Packet<ClientGamePacketListener> {
    private final int[] entityIds;

    public ClientboundRemoveEntitiesPacket(int... entityIds) {
        this.entityIds = entityIds.clone();
    }

    public int[] getEntityIds() {
        return entityIds.clone();
    }

    @Override
    public String toString() {
        return "RemoveEntities" + Arrays.toString(entityIds);
    }
}
