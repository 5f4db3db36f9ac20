// Stand-in for the game server API (org.bukkit.inventory.meta): the items in a bundle.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.inventory.ItemStack;

public interface BundleMeta extends ItemMeta {
    boolean hasItems();

    List<ItemStack> getItems();

    void setItems(List<ItemStack> items);

    void addItem(ItemStack item);

    @Override
    BundleMeta clone();
}
