// Stand-in for the game server API (org.bukkit.attribute): a change applied to an attribute.
package org.bukkit.attribute;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlot;

public class AttributeModifier {
    private final UUID uuid;
    private final NamespacedKey key;
    private final String name;
    private final double amount;
    private final Operation operation;
    private final EquipmentSlot slot;

    public AttributeModifier(NamespacedKey key, double amount, Operation operation) {
        this.key = Objects.requireNonNull(key);
        this.uuid = UUID.nameUUIDFromBytes(key.toString().getBytes());
        this.name = key.getKey();
        this.amount = amount;
        this.operation = Objects.requireNonNull(operation);
        this.slot = null;
    }

    @Deprecated
    public AttributeModifier(UUID uuid, String name, double amount, Operation operation) {
        this(uuid, name, amount, operation, null);
    }

    /** Old form: applies only while the item is in the slot (any slot for null). */
    @Deprecated
    public AttributeModifier(UUID uuid, String name, double amount, Operation operation, EquipmentSlot slot) {
        this.uuid = Objects.requireNonNull(uuid);
        this.key = NamespacedKey.minecraft(uuid.toString());
        this.name = name;
        this.amount = amount;
        this.operation = Objects.requireNonNull(operation);
        this.slot = slot;
    }

    /** The slot the item must be in for this to apply; null for any. */
    public EquipmentSlot getSlot() {
        return slot;
    }

    @Deprecated
    public AttributeModifier(String name, double amount, Operation operation) {
        this(UUID.randomUUID(), name, amount, operation);
    }

    @Deprecated
    public UUID getUniqueId() {
        return uuid;
    }

    public NamespacedKey getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public double getAmount() {
        return amount;
    }

    public Operation getOperation() {
        return operation;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AttributeModifier))
            return false;
        AttributeModifier m = (AttributeModifier) o;
        // Ignores the slot, so two modifiers that differ only in slot are equal here, unlike
        // Bukkit, which also compares the slot.
        return key.equals(m.key) && amount == m.amount && operation == m.operation;
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, amount, operation);
    }

    @Override
    public String toString() {
        return "AttributeModifier{key=" + key + ", amount=" + amount + ", operation=" + operation + "}";
    }

    public enum Operation {
        ADD_NUMBER,
        ADD_SCALAR,
        MULTIPLY_SCALAR_1
    }
}
