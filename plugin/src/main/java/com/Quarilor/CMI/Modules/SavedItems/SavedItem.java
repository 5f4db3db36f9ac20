package com.Quarilor.CMI.Modules.SavedItems;

import org.bukkit.inventory.ItemStack;

/**
 * An item stored under a name, to be given out later.
 */
public class SavedItem {

    private final String name;
    private ItemStack item = null;
    /** The category it is listed under; null for the default one. */
    private String category = null;

    public SavedItem(String name) {
        this.name = name;
    }

    public SavedItem(String name, ItemStack item) {
        this.name = name;
        this.item = item;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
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
