// Stand-in for the game server API (org.bukkit.inventory.meta): the in-memory data of potions and tipped arrows.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Color;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;

/**
 * Holds a base potion type, a list of custom effects and an optional colour, where addCustomEffect
 * keeps one effect per type; getters, saving and clone hand out copies of the list, so callers do
 * not share it with this object.
 */
public class SimplePotionMeta extends SimpleItemMeta implements PotionMeta {
    private PotionType type;
    private List<PotionEffect> customEffects = new ArrayList<>();
    private Color color;

    @Override
    public void setBasePotionType(PotionType type) {
        this.type = type;
    }

    @Override
    public PotionType getBasePotionType() {
        return type;
    }

    @Override
    public boolean hasBasePotionType() {
        return type != null;
    }

    @Override
    public boolean hasCustomEffects() {
        return !customEffects.isEmpty();
    }

    @Override
    public List<PotionEffect> getCustomEffects() {
        return new ArrayList<>(customEffects);
    }

    /** An effect of a type already present is replaced only when told to overwrite. */
    @Override
    public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
        // Unlike the server API, which rejects a null effect with an IllegalArgumentException,
        // this stub has no null check: a null effect is added to an empty list and throws a
        // NullPointerException once any effect is present.
        for (int i = 0; i < customEffects.size(); i++) {
            if (customEffects.get(i).getType().equals(effect.getType())) {
                if (!overwrite || customEffects.get(i).equals(effect))
                    return false;
                customEffects.set(i, effect);
                return true;
            }
        }
        customEffects.add(effect);
        return true;
    }

    @Override
    public boolean removeCustomEffect(PotionEffectType type) {
        return customEffects.removeIf(e -> e.getType().equals(type));
    }

    @Override
    public boolean hasCustomEffect(PotionEffectType type) {
        for (PotionEffect e : customEffects)
            if (e.getType().equals(type))
                return true;
        return false;
    }

    @Override
    public boolean clearCustomEffects() {
        boolean changed = !customEffects.isEmpty();
        customEffects.clear();
        return changed;
    }

    @Override
    public boolean hasColor() {
        return color != null;
    }

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public void setColor(Color color) {
        this.color = color;
    }

    @Override
    protected String metaType() {
        return "POTION";
    }

    @Override
    protected void serializeInto(Map<String, Object> map) {
        super.serializeInto(map);
        if (type != null)
            map.put("potion-type", type.getKey().toString());
        if (!customEffects.isEmpty())
            map.put("custom-effects", new ArrayList<>(customEffects));
        if (color != null)
            map.put("custom-color", color);
    }

    @Override
    protected void deserializeFrom(Map<String, Object> map) {
        super.deserializeFrom(map);
        type = null;
        if (map.get("potion-type") != null) {
            String t = String.valueOf(map.get("potion-type"));
            t = t.startsWith("minecraft:") ? t.substring(10) : t;
            try {
                type = PotionType.valueOf(t.toUpperCase(java.util.Locale.ROOT));
            } catch (IllegalArgumentException e) {
                type = null;
            }
        }
        customEffects = new ArrayList<>();
        if (map.get("custom-effects") instanceof List)
            for (Object o : (List<?>) map.get("custom-effects"))
                if (o instanceof PotionEffect)
                    customEffects.add((PotionEffect) o);
                else if (o instanceof Map)
                    customEffects.add(PotionEffect.deserialize(castMap(o)));
        Object c = map.get("custom-color");
        color = c instanceof Color ? (Color) c : c instanceof Map ? Color.deserialize(castMap(c)) : null;
    }

    /** Reads saved data (of any kind, picked by "meta-type"). */
    public static SimpleItemMeta deserialize(Map<String, Object> map) {
        return SimpleItemMeta.deserialize(map);
    }

    @Override
    protected void appendParts(List<String> parts) {
        super.appendParts(parts);
        if (type != null || !customEffects.isEmpty() || color != null)
            parts.add("potion_contents={" + (type == null ? "" : "potion:'" + type.getKey() + "'") + (color == null ? "" : ",custom_color:" + color.asRGB())
                + (customEffects.isEmpty() ? "" : ",custom_effects:" + customEffects) + "}");
    }

    @Override
    public SimplePotionMeta clone() {
        SimplePotionMeta c = (SimplePotionMeta) super.clone();
        c.customEffects = new ArrayList<>(customEffects);
        return c;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o))
            return false;
        SimplePotionMeta m = (SimplePotionMeta) o;
        return type == m.type && customEffects.equals(m.customEffects) && Objects.equals(color, m.color);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hash(type, customEffects, color);
    }
}
