// Stand-in for the game server API (org.bukkit.block): a block with an inventory.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public interface Container extends TileState, InventoryHolder {
    /** The inventory as it is in the world. */
    @Override
    Inventory getInventory();

    /** The inventory as it was when this state was taken. */
    Inventory getSnapshotInventory();
}
