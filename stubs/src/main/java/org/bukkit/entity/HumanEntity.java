// Stand-in for the game server API (org.bukkit.entity): a human (players).
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.PlayerInventory;

/**
 * Does not extend AnimalTamer, so a human or player cannot be used as a tamer here, unlike Bukkit.
 */
public interface HumanEntity extends LivingEntity, InventoryHolder {
    PlayerInventory getInventory();

    Inventory getEnderChest();

    GameMode getGameMode();

    void setGameMode(GameMode mode);

    InventoryView openInventory(Inventory inventory);

    InventoryView getOpenInventory();

    void closeInventory();
    @Deprecated
    ItemStack getItemInHand();

    boolean isBlocking();

    boolean isSleeping();

    InventoryView openMerchant(Merchant merchant, boolean force);

    InventoryView openWorkbench(Location location, boolean force);

    /** Paper: opens a loom window; force opens it with no loom at the location. */
    InventoryView openLoom(Location location, boolean force);

    InventoryView openGrindstone(Location location, boolean force);

    InventoryView openCartographyTable(Location location, boolean force);

    InventoryView openSmithingTable(Location location, boolean force);

}
