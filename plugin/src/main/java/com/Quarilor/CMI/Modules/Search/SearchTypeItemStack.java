/*
 * An item search type that compares each found stack with a template stack under a chosen set of
 * criteria.
 */
package com.Quarilor.CMI.Modules.Search;

import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

/**
 * Items agreeing with the given one in every chosen respect.
 */
public class SearchTypeItemStack extends SearchTypeItem {

    private final ItemStack item;
    private final Set<ItemSearchCriteria> criteria;

    public SearchTypeItemStack(ItemStack item, Set<ItemSearchCriteria> criteria) {
        this.item = item;
        // Copied, so later changes to the passed set do not affect this search; an empty set
        // matches every non-null stack.
        this.criteria = new LinkedHashSet<>(criteria);
    }

    @Override
    public boolean matches(ItemStack found) {
        if (found == null)
            return false;
        for (ItemSearchCriteria one : criteria) {
            if (!one.matches(item, found))
                return false;
        }
        return true;
    }
}
