// Stand-in for the game server API (org.bukkit.inventory.meta): the in-memory data of armour (with its trim).
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.inventory.meta.trim.ArmorTrim;

public class SimpleArmorMeta extends SimpleItemMeta implements ArmorMeta {
    private ArmorTrim trim;

    @Override
    public boolean hasTrim() {
        return trim != null;
    }

    @Override
    public void setTrim(ArmorTrim trim) {
        this.trim = trim;
    }

    @Override
    public ArmorTrim getTrim() {
        return trim;
    }

    @Override
    protected String metaType() {
        return "ARMOR";
    }

    @Override
    protected void serializeInto(Map<String, Object> map) {
        super.serializeInto(map);
        if (trim != null) {
            map.put("trim-material", trim.getMaterial().getKey().toString());
            map.put("trim-pattern", trim.getPattern().getKey().toString());
        }
    }

    @Override
    protected void deserializeFrom(Map<String, Object> map) {
        super.deserializeFrom(map);
        org.bukkit.inventory.meta.trim.TrimMaterial m = map.get("trim-material") == null ? null
            : org.bukkit.inventory.meta.trim.TrimMaterial.get(org.bukkit.NamespacedKey.fromString(String.valueOf(map.get("trim-material"))));
        org.bukkit.inventory.meta.trim.TrimPattern p = map.get("trim-pattern") == null ? null
            : org.bukkit.inventory.meta.trim.TrimPattern.get(org.bukkit.NamespacedKey.fromString(String.valueOf(map.get("trim-pattern"))));
        trim = m == null || p == null ? null : new ArmorTrim(m, p);
    }

    /** Reads saved data (of any kind, picked by "meta-type"). */
    public static SimpleItemMeta deserialize(Map<String, Object> map) {
        return SimpleItemMeta.deserialize(map);
    }

    @Override
    protected void appendParts(List<String> parts) {
        super.appendParts(parts);
        if (trim != null)
            parts.add("trim={material:'" + trim.getMaterial().getKey() + "',pattern:'" + trim.getPattern().getKey() + "'}");
    }

    @Override
    public SimpleArmorMeta clone() {
        return (SimpleArmorMeta) super.clone();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(trim, ((SimpleArmorMeta) o).trim);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(trim);
    }
}
