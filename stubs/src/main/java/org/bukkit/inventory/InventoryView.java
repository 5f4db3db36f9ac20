// Stand-in for the game server API (org.bukkit.inventory): an open window: the top inventory over the player's own.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface InventoryView {
    /** Slot number meaning "outside the window". */
    int OUTSIDE = -999;

    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    InventoryType getType();

    String getTitle();

    String getOriginalTitle();

    void setTitle(String title);

    void setItem(int slot, ItemStack item);

    ItemStack getItem(int slot);

    void setCursor(ItemStack item);

    ItemStack getCursor();

    Inventory getInventory(int rawSlot);

    int convertSlot(int rawSlot);

    void close();

    int countSlots();
}
