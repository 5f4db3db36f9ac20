// Replacement of the maker's library: reading and writing data tags of items.
package net.Quarilor.CMILib.NBT;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * Data tags of an item, kept in the item's persistent data container. A tag name without namespace
 * becomes a key in the "minecraft" namespace, in lower case. A text list is kept as a JSON array
 * text. Setters change the item and return it.
 */
public class CMINBT {

    private static final Gson GSON = new Gson();

    @SuppressWarnings("rawtypes")
    private static final PersistentDataType[] SCALARS = { PersistentDataType.STRING, PersistentDataType.INTEGER,
        PersistentDataType.BYTE, PersistentDataType.SHORT, PersistentDataType.LONG, PersistentDataType.FLOAT,
        PersistentDataType.DOUBLE };

    private final ItemStack item;

    public CMINBT(ItemStack item) {
        this.item = item;
    }

    private static NamespacedKey key(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        String namespace = NamespacedKey.MINECRAFT;
        int colon = n.indexOf(':');
        if (colon > 0) {
            namespace = n.substring(0, colon).replaceAll("[^a-z0-9._-]", "_");
            n = n.substring(colon + 1);
        }
        return new NamespacedKey(namespace, n.replaceAll("[^a-z0-9/._-]", "_"));
    }

    private static String name(NamespacedKey key) {
        return NamespacedKey.MINECRAFT.equals(key.getNamespace()) ? key.getKey() : key.toString();
    }

    private PersistentDataContainer container() {
        if (item == null)
            return null;
        ItemMeta meta = item.getItemMeta();
        return meta == null ? null : meta.getPersistentDataContainer();
    }

    /** Whether the item has any tag. */
    public boolean hasNBT() {
        PersistentDataContainer c = container();
        return c != null && !c.getKeys().isEmpty();
    }

    /** Whether the item has a tag of that name. */
    public boolean hasNBT(String name) {
        return getString(name) != null;
    }

    /** The tag names ("minecraft" keys without their namespace). */
    public Set<String> getKeys() {
        Set<String> keys = new LinkedHashSet<String>();
        PersistentDataContainer c = container();
        if (c != null) {
            for (NamespacedKey one : c.getKeys())
                keys.add(name(one));
        }
        return keys;
    }

    /** The tag's value as text, whatever simple type it was stored with; null when absent. */
    @SuppressWarnings("unchecked")
    public String getString(String name) {
        PersistentDataContainer c = container();
        if (c == null || name == null)
            return null;
        NamespacedKey k = key(name);
        for (PersistentDataType<?, ?> type : SCALARS) {
            try {
                if (c.has(k, type)) {
                    Object value = c.get(k, (PersistentDataType<Object, Object>) type);
                    return value == null ? null : String.valueOf(value);
                }
            } catch (IllegalArgumentException | ClassCastException e) {
                // stored with another type; try the next one
            }
        }
        return null;
    }

    /** The text list stored under the tag; null when there is none. */
    public List<String> getList(String name) {
        String raw = getString(name);
        if (raw == null || !raw.startsWith("["))
            return null;
        try {
            String[] values = GSON.fromJson(raw, String[].class);
            List<String> list = new ArrayList<String>();
            if (values != null) {
                for (String one : values)
                    list.add(one);
            }
            return list;
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    /** Stores a text under the tag name (null removes it); returns the item. */
    public Object setString(String name, String value) {
        return set(name, PersistentDataType.STRING, value);
    }

    /** Stores a whole number under the tag name (null removes it); returns the item. */
    public Object setInt(String name, Integer value) {
        return set(name, PersistentDataType.INTEGER, value);
    }

    /** Stores true/false (as a byte 1/0) under the tag name (null removes it); returns the item. */
    public Object setBoolean(String name, Boolean value) {
        return set(name, PersistentDataType.BYTE, value == null ? null : (byte) (value ? 1 : 0));
    }

    /** Removes the tag; returns the item. */
    public Object remove(String name) {
        if (item == null || name == null)
            return item;
        ItemMeta meta = item.getItemMeta();
        if (meta == null)
            return item;
        meta.getPersistentDataContainer().remove(key(name));
        item.setItemMeta(meta);
        return item;
    }

    private <T> Object set(String name, PersistentDataType<T, T> type, T value) {
        if (item == null || name == null)
            return item;
        ItemMeta meta = item.getItemMeta();
        if (meta == null)
            return item;
        if (value == null)
            meta.getPersistentDataContainer().remove(key(name));
        else
            meta.getPersistentDataContainer().set(key(name), type, value);
        item.setItemMeta(meta);
        return item;
    }
}
