package com.Quarilor.CMI.Modules.Search;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.BlockState;
import org.bukkit.block.ShulkerBox;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Counts (and with purge removes) the searched items in inventories and in the shulker boxes and
 * bundles they hold.
 */
public class SearchItems {

    /** Found counts: directly, inside shulker boxes, inside bundles. */
    public static class Count {
        public int direct = 0;
        public int shulker = 0;
        public int bundle = 0;
    }

    private static boolean matches(List<SearchTypeItem> types, ItemStack item) {
        if (item == null || item.getType().isAir())
            return false;
        for (SearchTypeItem one : types) {
            if (one.matches(item))
                return true;
        }
        return false;
    }

    /**
     * Looks through the inventory; matched stacks are taken out when purging.
     */
    public static Count count(List<SearchTypeItem> types, Inventory inventory, boolean purge) {
        Count count = new Count();
        if (inventory == null)
            return count;
        ItemStack[] contents = inventory.getContents();
        for (int i = 0; i < contents.length; i++) {
            ItemStack item = contents[i];
            if (item == null)
                continue;
            if (matches(types, item)) {
                count.direct += item.getAmount();
                if (purge)
                    inventory.setItem(i, null);
                continue;
            }
            ItemStack changed = countInside(types, item, count, purge);
            if (changed != null)
                inventory.setItem(i, changed);
        }
        return count;
    }

    /**
     * Counts matches inside a shulker box or bundle item; returns the changed item when purging
     * removed something, else null.
     */
    private static ItemStack countInside(List<SearchTypeItem> types, ItemStack item, Count count, boolean purge) {
        ItemMeta meta = item.getItemMeta();
        if (meta instanceof BlockStateMeta) {
            BlockState state = ((BlockStateMeta) meta).getBlockState();
            if (state instanceof ShulkerBox) {
                Inventory inside = ((ShulkerBox) state).getInventory();
                Count in = count(types, inside, purge);
                count.shulker += in.direct;
                count.bundle += in.bundle;
                if (purge && (in.direct > 0 || in.bundle > 0)) {
                    ((BlockStateMeta) meta).setBlockState(state);
                    item.setItemMeta(meta);
                    return item;
                }
            }
            return null;
        }
        try {
            if (meta instanceof BundleMeta) {
                List<ItemStack> kept = new ArrayList<>();
                int found = 0;
                for (ItemStack one : ((BundleMeta) meta).getItems()) {
                    if (matches(types, one)) {
                        found += one.getAmount();
                        continue;
                    }
                    kept.add(one);
                }
                count.bundle += found;
                if (purge && found > 0) {
                    ((BundleMeta) meta).setItems(kept);
                    item.setItemMeta(meta);
                    return item;
                }
            }
        } catch (NoClassDefFoundError e) {
            // No bundles before 1.17
        }
        return null;
    }

    /**
     * Counts a single stack (an item frame's or a dropped item).
     */
    public static int count(List<SearchTypeItem> types, ItemStack item) {
        return matches(types, item) ? item.getAmount() : 0;
    }
}
