// Stand-in for the game server API (org.bukkit.inventory.meta): an item with an anvil repair cost.
package org.bukkit.inventory.meta;

public interface Repairable extends ItemMeta {
    boolean hasRepairCost();

    int getRepairCost();

    void setRepairCost(int cost);

    @Override
    Repairable clone();
}
