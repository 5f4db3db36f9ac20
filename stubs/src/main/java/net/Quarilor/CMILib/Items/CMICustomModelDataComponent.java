// Replacement of the maker's library: an item's custom model data (numbers, flags, texts) as one value.
package net.Quarilor.CMILib.Items;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;

/**
 * The numbers, true/false flags and texts an item's model reads. Written as a comma separated
 * list: numbers (1, 2.5), flags (true, false) and texts in quotes ("red" or 'red').
 */
public class CMICustomModelDataComponent {

    private final List<Float> floats = new ArrayList<Float>();
    private final List<Boolean> flags = new ArrayList<Boolean>();
    private final List<String> strings = new ArrayList<String>();

    public static CMICustomModelDataComponent empty() {
        return new CMICustomModelDataComponent();
    }

    /**
     * Reads the written form; throws IllegalArgumentException when a value is none of a number, a
     * flag or a quoted text.
     */
    public static CMICustomModelDataComponent fromString(String text) {
        if (text == null || text.trim().isEmpty())
            throw new IllegalArgumentException("No model data given");
        CMICustomModelDataComponent c = new CMICustomModelDataComponent();
        for (String one : text.split(",")) {
            String v = one.trim();
            if (v.isEmpty())
                continue;
            String lower = v.toLowerCase(Locale.ROOT);
            if (lower.equals("true") || lower.equals("false")) {
                c.flags.add(Boolean.parseBoolean(lower));
                continue;
            }
            if (v.length() >= 2 && (v.startsWith("\"") && v.endsWith("\"") || v.startsWith("'") && v.endsWith("'"))) {
                c.strings.add(v.substring(1, v.length() - 1));
                continue;
            }
            try {
                float f = Float.parseFloat(v);
                if (Float.isNaN(f) || Float.isInfinite(f))
                    throw new IllegalArgumentException("Not a model data value: " + v);
                c.floats.add(f);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Not a model data value: " + v);
            }
        }
        if (c.isEmpty())
            throw new IllegalArgumentException("No model data given");
        return c;
    }

    /** The model data the item carries (empty for null or an item without any). */
    public static CMICustomModelDataComponent fromItem(ItemStack item) {
        CMICustomModelDataComponent c = new CMICustomModelDataComponent();
        if (item == null || !item.hasItemMeta())
            return c;
        ItemMeta meta = item.getItemMeta();
        if (!meta.hasCustomModelDataComponent())
            return c;
        CustomModelDataComponent comp = meta.getCustomModelDataComponent();
        c.floats.addAll(comp.getFloats());
        c.flags.addAll(comp.getFlags());
        c.strings.addAll(comp.getStrings());
        return c;
    }

    public boolean isEmpty() {
        return floats.isEmpty() && flags.isEmpty() && strings.isEmpty();
    }

    /** Adds the other's values after these. */
    public CMICustomModelDataComponent combine(CMICustomModelDataComponent other) {
        if (other != null) {
            floats.addAll(other.floats);
            flags.addAll(other.flags);
            strings.addAll(other.strings);
        }
        return this;
    }

    /** Takes out the other's values; an empty other takes out everything. */
    public CMICustomModelDataComponent removeAll(CMICustomModelDataComponent other) {
        if (other == null || other.isEmpty()) {
            floats.clear();
            flags.clear();
            strings.clear();
            return this;
        }
        floats.removeAll(other.floats);
        flags.removeAll(other.flags);
        strings.removeAll(other.strings);
        return this;
    }

    /** Sets these values as the item's model data (keeping its colours); returns the item. */
    public ItemStack apply(ItemStack item) {
        if (item == null)
            return null;
        ItemMeta meta = item.getItemMeta();
        if (meta == null)
            return item;
        CustomModelDataComponent comp = meta.getCustomModelDataComponent();
        comp.setFloats(new ArrayList<Float>(floats));
        comp.setFlags(new ArrayList<Boolean>(flags));
        comp.setStrings(new ArrayList<String>(strings));
        meta.setCustomModelDataComponent(comp);
        item.setItemMeta(meta);
        return item;
    }

    /** The written form, e.g. 1,2.5,true,"red"; "" when empty. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Float one : floats)
            append(sb, one == one.intValue() ? String.valueOf(one.intValue()) : String.valueOf(one));
        for (Boolean one : flags)
            append(sb, String.valueOf(one));
        for (String one : strings)
            append(sb, "\"" + one + "\"");
        return sb.toString();
    }

    private static void append(StringBuilder sb, String value) {
        if (sb.length() > 0)
            sb.append(',');
        sb.append(value);
    }
}
