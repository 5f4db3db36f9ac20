package com.Quarilor.CMI.Modules.Search;

import org.bukkit.inventory.ItemStack;

/**
 * Items exactly like the given one, amount aside.
 */
public class SearchTypeItemExact extends SearchTypeItem {

    private final ItemStack item;

    public SearchTypeItemExact(ItemStack item) {
        this.item = item;
    }

    @Override
    public boolean matches(ItemStack found) {
        return found != null && item.isSimilar(found);
    }
}
