// Stand-in for the game's server classes (net.minecraft.network.protocol.game): tells a client what an entity wears and holds.
package net.minecraft.network.protocol.game;

import java.util.List;

import com.mojang.datafixers.util.Pair;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class ClientboundSetEquipmentPacket implements Packet<ClientGamePacketListener> {
    private final int entity;
    private final List<Pair<EquipmentSlot, ItemStack>> slots;

    public ClientboundSetEquipmentPacket(int entity, List<Pair<EquipmentSlot, ItemStack>> slots) {
        this.entity = entity;
        // The slot list is copied here, so later caller changes don't show; the game's packet
        // keeps the given list.
        this.slots = List.copyOf(slots);
    }

    public int getEntity() {
        return entity;
    }

    public List<Pair<EquipmentSlot, ItemStack>> getSlots() {
        return slots;
    }

    @Override
    public String toString() {
        return "SetEquipment[id=" + entity + ", " + slots + "]";
    }
}
