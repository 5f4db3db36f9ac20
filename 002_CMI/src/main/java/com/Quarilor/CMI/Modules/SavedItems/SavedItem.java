package com.Quarilor.CMI.Modules.SavedItems;

import org.bukkit.inventory.ItemStack;

/**
 * An item stored under a name, to be given out later.
 */
public class SavedItem {

    private final String name;
    private ItemStack item = null;

    public SavedItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack item) {
        this.item = item;
    }

    /**
     * Forgets the stored item, before it is read again.
     */
    public void reset() {
        item = null;
    }
}
