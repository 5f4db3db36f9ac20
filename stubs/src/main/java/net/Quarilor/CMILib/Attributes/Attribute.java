// Replacement of the maker's library: one attribute modifier (kind, slot, amount) for an item.
package net.Quarilor.CMILib.Attributes;

import java.util.UUID;

import org.bukkit.attribute.AttributeModifier;
import org.bukkit.inventory.meta.ItemMeta;

public class Attribute {

    private final AttributeType type;
    private final AttSlot slot;
    private final double mod;

    public Attribute(AttributeType type, AttSlot slot, double mod) {
        this.type = type;
        this.slot = slot;
        this.mod = mod;
    }

    public AttributeType getType() {
        return type;
    }

    public AttSlot getSlot() {
        return slot;
    }

    public double getMod() {
        return mod;
    }

    /** Adds this modifier (the amount added to the attribute) to the item meta. */
    public void apply(ItemMeta meta) {
        org.bukkit.attribute.Attribute attribute;
        try {
            attribute = org.bukkit.attribute.Attribute.valueOf(type.getBukkitName());
        } catch (IllegalArgumentException e) {
            return;
        }
        meta.addAttributeModifier(attribute, new AttributeModifier(UUID.randomUUID(), type.getFullName(), mod,
            AttributeModifier.Operation.ADD_NUMBER, slot.getSlot()));
    }
}
