package com.Quarilor.CMI.Modules.Search;

import org.bukkit.inventory.ItemStack;

/**
 * A search for items, in player data or in the world.
 */
public abstract class SearchTypeItem extends SearchType {

    public abstract boolean matches(ItemStack item);
}
