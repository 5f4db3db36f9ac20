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
    /** The entity whose tagged data is read instead of an item's; null for an item. */
    private org.bukkit.entity.Entity entity = null;

    public CMINBT(ItemStack item) {
        this.item = item;
    }

    /** The tagged data the entity keeps. */
    public CMINBT(org.bukkit.entity.Entity entity) {
        this.item = null;
        this.entity = entity;
    }

    /** The whole number stored under the tag name; null when absent or not a number. */
    public Integer getInt(String name) {
        String value = getString(name);
        if (value == null)
            return null;
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The game data of the block's block entity (spawner, chest, sign ...): its id and place, what
     * it holds and its tagged data; null for a block that keeps no data of its own.
     */
    public static Object getNbt(org.bukkit.block.Block block) {
        if (block == null)
            return null;
        org.bukkit.block.BlockState state = block.getState();
        if (!(state instanceof org.bukkit.block.TileState))
            return null;
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.putString("id", block.getType().getKey().toString());
        tag.putInt("x", block.getX());
        tag.putInt("y", block.getY());
        tag.putInt("z", block.getZ());
        if (state instanceof org.bukkit.block.CreatureSpawner) {
            org.bukkit.block.CreatureSpawner s = (org.bukkit.block.CreatureSpawner) state;
            tag.putShort("Delay", (short) s.getDelay());
            tag.putShort("MinSpawnDelay", (short) s.getMinSpawnDelay());
            tag.putShort("MaxSpawnDelay", (short) s.getMaxSpawnDelay());
            tag.putShort("SpawnCount", (short) s.getSpawnCount());
            tag.putShort("MaxNearbyEntities", (short) s.getMaxNearbyEntities());
            tag.putShort("RequiredPlayerRange", (short) s.getRequiredPlayerRange());
            tag.putShort("SpawnRange", (short) s.getSpawnRange());
            if (s.getSpawnedType() != null) {
                net.minecraft.nbt.CompoundTag entity = new net.minecraft.nbt.CompoundTag();
                entity.putString("id", s.getSpawnedType().getKey().toString());
                net.minecraft.nbt.CompoundTag spawnData = new net.minecraft.nbt.CompoundTag();
                spawnData.put("entity", entity);
                tag.put("SpawnData", spawnData);
            }
        }
        if (state instanceof org.bukkit.block.Container) {
            net.minecraft.nbt.ListTag items = new net.minecraft.nbt.ListTag();
            ItemStack[] contents = ((org.bukkit.block.Container) state).getInventory().getContents();
            for (int i = 0; i < contents.length; i++) {
                if (contents[i] == null || contents[i].getType().isAir())
                    continue;
                net.minecraft.nbt.CompoundTag one = new net.minecraft.nbt.CompoundTag();
                one.putByte("Slot", (byte) i);
                one.putString("id", contents[i].getType().getKey().toString());
                one.putInt("count", contents[i].getAmount());
                items.add(one);
            }
            tag.put("Items", items);
        }
        PersistentDataContainer data = ((org.bukkit.block.TileState) state).getPersistentDataContainer();
        if (data != null && !data.getKeys().isEmpty()) {
            net.minecraft.nbt.CompoundTag values = new net.minecraft.nbt.CompoundTag();
            for (NamespacedKey key : data.getKeys()) {
                String text = data.get(key, PersistentDataType.STRING);
                values.putString(key.toString(), text == null ? "" : text);
            }
            tag.put("PublicBukkitValues", values);
        }
        return tag;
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
        if (entity != null)
            return entity.getPersistentDataContainer();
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
