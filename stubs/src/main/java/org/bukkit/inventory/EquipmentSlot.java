// Stand-in for the game server API (org.bukkit.inventory): the slots an entity wears or holds items in.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND,
    OFF_HAND,
    FEET,
    LEGS,
    CHEST,
    HEAD,
    BODY;

    public boolean isHand() {
        return this == HAND || this == OFF_HAND;
    }

    public boolean isArmor() {
        return this == FEET || this == LEGS || this == CHEST || this == HEAD || this == BODY;
    }
}
