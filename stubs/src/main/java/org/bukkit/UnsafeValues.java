// Stand-in for the game server API (org.bukkit): server internals plug-ins reach into (the running server implements it).
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public interface UnsafeValues {
    /**
     * Applies item data written in the game's text form (e.g. "{Unbreakable:1b}" or "[custom_name='x']") to the
     * stack and returns it.
     */
    ItemStack modifyItemStack(ItemStack stack, String arguments);

    /** Adds an advancement written in the game's JSON form; the key must be free. */
    org.bukkit.advancement.Advancement loadAdvancement(NamespacedKey key, String advancement);

    /** Removes an advancement added with loadAdvancement; false when there was none. */
    boolean removeAdvancement(NamespacedKey key);
}
