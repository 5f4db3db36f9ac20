package com.Quarilor.CMI.Modules.Search;

import org.bukkit.inventory.ItemStack;

/**
 * Stacks of at least the given amount; -1 looks for oversized stacks (more than the item's
 * normal stack size).
 */
public class SearchTypeItemAmount extends SearchTypeItem {

    private final int amount;

    public SearchTypeItemAmount(int amount) {
        this.amount = amount;
    }

    @Override
    public boolean matches(ItemStack found) {
        if (found == null)
            return false;
        if (amount < 0)
            return found.getAmount() > found.getMaxStackSize();
        return found.getAmount() >= amount;
    }
}
