// Stand-in for the game server API (org.bukkit.inventory.meta): the in-memory data of enchanted books.
package org.bukkit.inventory.meta;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.enchantments.Enchantment;

public class SimpleEnchantmentStorageMeta extends SimpleItemMeta implements EnchantmentStorageMeta {
    private Map<Enchantment, Integer> stored = new LinkedHashMap<>();

    @Override
    public boolean hasStoredEnchants() {
        return !stored.isEmpty();
    }

    @Override
    public boolean hasStoredEnchant(Enchantment ench) {
        return stored.containsKey(ench);
    }

    @Override
    public int getStoredEnchantLevel(Enchantment ench) {
        Integer level = stored.get(ench);
        return level == null ? 0 : level;
    }

    @Override
    public Map<Enchantment, Integer> getStoredEnchants() {
        return new LinkedHashMap<>(stored);
    }

    @Override
    public boolean addStoredEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        // A null enchantment throws NullPointerException here, where the server's meta throws
        // IllegalArgumentException.
        Objects.requireNonNull(ench, "Enchantment cannot be null");
        if (!ignoreLevelRestriction && (level < ench.getStartLevel() || level > ench.getMaxLevel()))
            return false;
        Integer old = stored.put(ench, level);
        return old == null || old != level;
    }

    @Override
    public boolean removeStoredEnchant(Enchantment ench) {
        return stored.remove(ench) != null;
    }

    @Override
    public boolean hasConflictingStoredEnchant(Enchantment ench) {
        for (Enchantment e : stored.keySet())
            if (e.conflictsWith(ench))
                return true;
        return false;
    }

    @Override
    protected String metaType() {
        return "ENCHANTED";
    }

    @Override
    protected void serializeInto(Map<String, Object> map) {
        super.serializeInto(map);
        if (!stored.isEmpty())
            map.put("stored-enchants", enchantsToMap(stored));
    }

    @Override
    protected void deserializeFrom(Map<String, Object> map) {
        super.deserializeFrom(map);
        stored = enchantsFromMap(map.get("stored-enchants"));
    }

    /** Reads saved data (of any kind, picked by "meta-type"). */
    public static SimpleItemMeta deserialize(Map<String, Object> map) {
        return SimpleItemMeta.deserialize(map);
    }

    @Override
    protected void appendParts(List<String> parts) {
        super.appendParts(parts);
        if (!stored.isEmpty()) {
            StringBuilder b = new StringBuilder();
            for (Map.Entry<Enchantment, Integer> e : stored.entrySet())
                b.append(b.length() == 0 ? "" : ",").append("'").append(e.getKey().getKey()).append("':").append(e.getValue());
            parts.add("stored_enchantments={levels:{" + b + "}}");
        }
    }

    @Override
    public SimpleEnchantmentStorageMeta clone() {
        SimpleEnchantmentStorageMeta c = (SimpleEnchantmentStorageMeta) super.clone();
        c.stored = new LinkedHashMap<>(stored);
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && stored.equals(((SimpleEnchantmentStorageMeta) o).stored);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + stored.hashCode();
    }
}
