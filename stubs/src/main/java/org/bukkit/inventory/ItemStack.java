// Stand-in for the game server API (org.bukkit.inventory): a stack of items of one type with its data.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SimpleItemMeta;

public class ItemStack implements Cloneable, ConfigurationSerializable {
    private Material type = Material.AIR;
    private int amount = 0;
    private ItemMeta meta;

    protected ItemStack() {
    }

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type == null ? Material.AIR : type;
        this.amount = amount;
    }

    /** Old form with a damage value. */
    @Deprecated
    public ItemStack(Material type, int amount, short damage) {
        this(type, amount);
        if (damage != 0)
            setDurability(damage);
    }

    public ItemStack(ItemStack stack) {
        this.type = stack.getType();
        this.amount = stack.getAmount();
        if (stack.hasItemMeta())
            this.meta = stack.getItemMeta();
    }

    public Material getType() {
        return type;
    }

    /** Changes the type; data that does not fit the new type is dropped. */
    public void setType(Material type) {
        // When the data's kind changes with the type, this stub drops all of it (name,
        // enchantments and the rest); the real server converts the data for the new type and keeps
        // what still applies.
        Material newType = type == null ? Material.AIR : type;
        if (newType == this.type)
            return;
        this.type = newType;
        if (meta != null) {
            ItemMeta fresh = SimpleItemMeta.forType(newType);
            this.meta = fresh == null ? null : fresh.getClass() == meta.getClass() ? meta : null;
        }
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** Paper: this stack with another amount (a copy). */
    public ItemStack asQuantity(int qty) {
        ItemStack clone = clone();
        clone.setAmount(qty);
        return clone;
    }

    public ItemStack asOne() {
        return asQuantity(1);
    }

    /** Paper: air or an amount below one. */
    public boolean isEmpty() {
        return type.isAir() || amount <= 0;
    }

    @Deprecated
    public short getDurability() {
        return meta instanceof Damageable ? (short) ((Damageable) meta).getDamage() : 0;
    }

    @Deprecated
    public void setDurability(short durability) {
        ItemMeta m = getItemMeta();
        if (m instanceof Damageable) {
            ((Damageable) m).setDamage(durability);
            setItemMeta(m);
        }
    }

    public int getMaxStackSize() {
        if (meta != null && meta.hasMaxStackSize())
            return meta.getMaxStackSize();
        return type.getMaxStackSize();
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return meta == null ? new LinkedHashMap<>() : meta.getEnchants();
    }

    public boolean containsEnchantment(Enchantment ench) {
        return meta != null && meta.hasEnchant(ench);
    }

    public int getEnchantmentLevel(Enchantment ench) {
        return meta == null ? 0 : meta.getEnchantLevel(ench);
    }

    /** Adds an enchantment that fits this item and level, or throws as the game API does. */
    public void addEnchantment(Enchantment ench, int level) {
        Objects.requireNonNull(ench, "Enchantment cannot be null");
        if (level < ench.getStartLevel() || level > ench.getMaxLevel())
            throw new IllegalArgumentException("Enchantment level is either too low or too high (given " + level + ", bounds are "
                + ench.getStartLevel() + " to " + ench.getMaxLevel() + ")");
        if (!ench.canEnchantItem(this))
            throw new IllegalArgumentException("Specified enchantment cannot be applied to this itemstack");
        addUnsafeEnchantment(ench, level);
    }

    public void addEnchantments(Map<Enchantment, Integer> enchantments) {
        for (Map.Entry<Enchantment, Integer> e : enchantments.entrySet())
            addEnchantment(e.getKey(), e.getValue());
    }

    public void addUnsafeEnchantment(Enchantment ench, int level) {
        ItemMeta m = getItemMeta();
        if (m == null)
            return;
        m.addEnchant(ench, level, true);
        setItemMeta(m);
    }

    public void addUnsafeEnchantments(Map<Enchantment, Integer> enchantments) {
        for (Map.Entry<Enchantment, Integer> e : enchantments.entrySet())
            addUnsafeEnchantment(e.getKey(), e.getValue());
    }

    /** Removes it; returns the level it had, 0 when absent. */
    public int removeEnchantment(Enchantment ench) {
        int level = getEnchantmentLevel(ench);
        if (level == 0)
            return 0;
        ItemMeta m = getItemMeta();
        m.removeEnchant(ench);
        setItemMeta(m);
        return level;
    }

    /** A copy of the data (fresh empty data when none is set); null for air. */
    public ItemMeta getItemMeta() {
        return meta == null ? SimpleItemMeta.forType(type) : meta.clone();
    }

    public boolean hasItemMeta() {
        return meta != null && !isEmptyMeta(meta);
    }

    /** Stores a copy; false when this type carries no data (air). */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            this.meta = null;
            return true;
        }
        // This stub refuses only air; the real method also returns false when the kind of data
        // does not fit the item's type, while here any kind is stored for any non-air type.
        if (type.isAir())
            return false;
        this.meta = itemMeta.clone();
        return true;
    }

    private static boolean isEmptyMeta(ItemMeta m) {
        ItemMeta fresh = m instanceof SimpleItemMeta ? newOfSameKind(m) : null;
        return fresh != null && fresh.equals(m);
    }

    private static ItemMeta newOfSameKind(ItemMeta m) {
        try {
            return m.getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** Same type and data; the amount is not compared. */
    public boolean isSimilar(ItemStack stack) {
        if (stack == null)
            return false;
        if (stack == this)
            return true;
        return type == stack.getType() && hasItemMeta() == stack.hasItemMeta() && (!hasItemMeta() || meta.equals(stack.meta));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof ItemStack))
            return false;
        ItemStack stack = (ItemStack) obj;
        return amount == stack.getAmount() && isSimilar(stack);
    }

    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + type.hashCode();
        hash = hash * 31 + amount;
        hash = hash * 31 + (hasItemMeta() ? meta.hashCode() : 0);
        return hash;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack c = (ItemStack) super.clone();
            if (meta != null)
                c.meta = meta.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    /** The stack as plain values: type, amount and (when set) its data. */
    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> result = new LinkedHashMap<>();
        // The stub always writes one fixed number under "v", where the real server writes its own
        // current data version.
        result.put("v", 3953);
        result.put("type", type.name());
        if (amount != 1)
            result.put("amount", amount);
        if (hasItemMeta())
            result.put("meta", meta);
        return result;
    }

    /** Reads what {@link #serialize()} wrote. */
    public static ItemStack deserialize(Map<String, Object> args) {
        // The "v" entry is never read here, so every stored type name is taken as a current
        // material name; the real method uses it to read older saves with legacy names.
        Material type = Material.matchMaterial(String.valueOf(args.get("type")));
        int amount = args.containsKey("amount") ? ((Number) args.get("amount")).intValue() : 1;
        ItemStack result = new ItemStack(type == null ? Material.AIR : type, amount);
        if (args.containsKey("damage"))
            result.setDurability(((Number) args.get("damage")).shortValue());
        Object m = args.get("meta");
        if (m instanceof ItemMeta)
            result.setItemMeta((ItemMeta) m);
        else if (m instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) m;
            result.setItemMeta(SimpleItemMeta.deserialize(map));
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("ItemStack{").append(type.name()).append(" x ").append(amount);
        if (hasItemMeta())
            b.append(", ").append(meta);
        return b.append('}').toString();
    }
}
