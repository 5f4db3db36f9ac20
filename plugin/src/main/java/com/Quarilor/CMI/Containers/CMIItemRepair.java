package com.Quarilor.CMI.Containers;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Modules.Repair.RepairManager;

import java.util.List;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * What repairing items costs, by the prices of Settings/Repair.yml.
 */
public class CMIItemRepair {

    /**
     * The price of repairing the items: for each worn item the base price, the price of every
     * durability point it lost and of every enchantment level it carries. Items that need no
     * repair cost nothing.
     */
    public static double getRepairCost(List<ItemStack> items) {
	if (items == null)
	    return 0D;
	RepairManager rm = CMI.getInstance().getRepairManager();
	double cost = 0D;
	for (ItemStack one : items) {
	    if (one == null || one.getType().isAir())
		continue;
	    ItemMeta meta = one.getItemMeta();
	    if (!(meta instanceof Damageable))
		continue;
	    int damage = ((Damageable) meta).getDamage();
	    if (damage <= 0)
		continue;
	    int levels = 0;
	    for (Integer level : one.getEnchantments().values())
		levels += level;
	    cost += rm.getCostBase() + damage * rm.getCostPerDurability() + levels * rm.getCostPerEnchantLevel();
	}
	return cost;
    }
}
