// Stand-in for the game server API (org.bukkit.inventory): an anvil's slots.
package org.bukkit.inventory;

public interface AnvilInventory extends Inventory {
    String getRenameText();

    int getRepairCost();

    void setRepairCost(int levels);

    int getMaximumRepairCost();

    void setMaximumRepairCost(int levels);
}
