// Stand-in for the game server API (org.bukkit.inventory.meta): the in-memory data of dyeable leather armour.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Color;

/**
 * Keeps an optional dye colour on top of the armour data, reports the undyed colour while none is
 * set, and saves it under "color" only when one is set.
 */
public class SimpleLeatherArmorMeta extends SimpleArmorMeta implements LeatherArmorMeta {
    /** The colour undyed leather has. */
    public static final Color DEFAULT_LEATHER_COLOR = Color.fromRGB(0xA06540);

    private Color color;

    @Override
    public Color getColor() {
        return color == null ? DEFAULT_LEATHER_COLOR : color;
    }

    /** Null takes the dye off. */
    @Override
    public void setColor(Color color) {
        this.color = color;
    }

    @Override
    protected String metaType() {
        return "LEATHER_ARMOR";
    }

    @Override
    protected void serializeInto(Map<String, Object> map) {
        super.serializeInto(map);
        if (color != null)
            map.put("color", color);
    }

    @Override
    protected void deserializeFrom(Map<String, Object> map) {
        super.deserializeFrom(map);
        Object c = map.get("color");
        color = c instanceof Color ? (Color) c : c instanceof Map ? Color.deserialize(castMap(c)) : null;
    }

    /** Reads saved data (of any kind, picked by "meta-type"). */
    public static SimpleItemMeta deserialize(Map<String, Object> map) {
        return SimpleItemMeta.deserialize(map);
    }

    @Override
    protected void appendParts(List<String> parts) {
        super.appendParts(parts);
        if (color != null)
            parts.add("dyed_color=" + color.asRGB());
    }

    @Override
    public SimpleLeatherArmorMeta clone() {
        return (SimpleLeatherArmorMeta) super.clone();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(color, ((SimpleLeatherArmorMeta) o).color);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(color);
    }
}
