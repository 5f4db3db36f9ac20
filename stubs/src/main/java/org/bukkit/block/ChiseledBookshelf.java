// Stand-in for the game server API (org.bukkit.block): a chiseled bookshelf's books.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public interface ChiseledBookshelf extends TileState {
    int getLastInteractedSlot();

    void setLastInteractedSlot(int lastInteractedSlot);

    Inventory getInventory();
}
