// Replacement of the maker's library: finds items by name, material or stack.
package net.Quarilor.CMILib.Items;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Item lookup. A name is "type[:data]" (a "minecraft:" prefix, case, spaces and underscores do not
 * matter); text with ';' or '{' is read with {@link CMIItemSerializer}.
 */
public class ItemManager {

    public ItemManager() {
    }

    /** A new item of the named type with its amount unset, or null when the name is no known type. */
    public CMIItemStack getItem(String name) {
        if (name == null || name.trim().isEmpty())
            return null;
        name = name.trim();
        if (name.contains(";") || name.contains("{"))
            return CMIItemSerializer.deserialize(name);

        if (name.toLowerCase(Locale.ROOT).startsWith("minecraft:"))
            name = name.substring("minecraft:".length());

        String data = null;
        int colon = name.indexOf(':');
        if (colon >= 0) {
            data = name.substring(colon + 1);
            name = name.substring(0, colon);
        }

        Material material = findMaterial(name);
        if (material == null)
            return null;

        CMIItemStack item = new CMIItemStack(material);
        if (data != null && !data.isEmpty()) {
            try {
                item.setData(Short.parseShort(data));
            } catch (NumberFormatException e) {
                // Only number data values are understood.
            }
        }
        return item;
    }

    /** Wraps the given stack; changes go to that stack. */
    public CMIItemStack getItem(ItemStack item) {
        if (item == null)
            return null;
        return new CMIItemStack(item);
    }

    /** A new item of the type with its amount unset. */
    public CMIItemStack getItem(Material material) {
        if (material == null)
            return null;
        return new CMIItemStack(material);
    }

    /** Server material by name, ignoring case, spaces, dashes and underscores; null when unknown. */
    public static Material findMaterial(String name) {
        if (name == null)
            return null;
        Material m = Material.matchMaterial(name);
        if (m != null)
            return m;
        CMIMaterial cm = CMIMaterial.get(name);
        return cm.isNone() ? null : cm.getMaterial();
    }
}
