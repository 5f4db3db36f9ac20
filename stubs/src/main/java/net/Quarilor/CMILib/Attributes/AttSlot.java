// Replacement of the maker's library: equipment slots an attribute modifier applies in.
package net.Quarilor.CMILib.Attributes;

import java.util.Locale;

import org.bukkit.inventory.EquipmentSlot;

public enum AttSlot {
    Main_hand(EquipmentSlot.HAND), Off_hand(EquipmentSlot.OFF_HAND), Head(EquipmentSlot.HEAD), Chest(EquipmentSlot.CHEST),
    Legs(EquipmentSlot.LEGS), Feet(EquipmentSlot.FEET);

    private final EquipmentSlot slot;

    AttSlot(EquipmentSlot slot) {
        this.slot = slot;
    }

    /** Slot name as written in commands, e.g. "mainhand". */
    public String getName() {
        return name().replace("_", "").toLowerCase(Locale.ROOT);
    }

    public EquipmentSlot getSlot() {
        return slot;
    }

    /** Slot by name ignoring case and underscores ("mainhand", "main_hand"); null when unknown. */
    public static AttSlot get(String name) {
        if (name == null)
            return null;
        String n = name.replace("_", "").replace("-", "").toLowerCase(Locale.ROOT);
        for (AttSlot one : values()) {
            if (one.getName().equals(n))
                return one;
        }
        return null;
    }
}
