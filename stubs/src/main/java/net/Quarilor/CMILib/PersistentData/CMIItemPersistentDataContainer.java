// Replacement of the maker's library: an item's persistent data, changed in bulk and written back by save().
package net.Quarilor.CMILib.PersistentData;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.inventory.ItemStack;

import com.google.gson.Gson;

import net.Quarilor.CMILib.NBT.CMINBT;

/**
 * Changes to an item's data tags, kept until save() writes them into the item. Tags are named and
 * stored as CMINBT reads them (a text list as a JSON array text), so CMINBT.getList reads back what
 * set wrote.
 */
public class CMIItemPersistentDataContainer {

    private static final Gson GSON = new Gson();

    private final ItemStack item;
    /** Tag name to its new text value; null removes the tag. */
    private final Map<String, String> changes = new LinkedHashMap<String, String>();

    public CMIItemPersistentDataContainer(ItemStack item) {
        this.item = item;
    }

    public CMIItemPersistentDataContainer set(String key, List<String> list) {
        changes.put(key, list == null ? null : GSON.toJson(list));
        return this;
    }

    public CMIItemPersistentDataContainer remove(String key) {
        changes.put(key, null);
        return this;
    }

    /** Writes the changes into the item. */
    public void save() {
        if (item == null)
            return;
        CMINBT nbt = new CMINBT(item);
        for (Map.Entry<String, String> one : changes.entrySet())
            nbt.setString(one.getKey(), one.getValue());
        changes.clear();
    }
}
