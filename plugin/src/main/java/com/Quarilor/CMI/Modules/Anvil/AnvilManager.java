/*
 * Estimates an anvil's level cost from the repair-cost values stored on the first item and the
 * sacrifice, adding one for a rename and one for any sacrifice once a result exists; it also keeps
 * a public string-keyed map of CmdWarmUp objects.
 */
package com.Quarilor.CMI.Modules.Anvil;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Modules.CmdWarmUp.CmdWarmUp;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.Repairable;

public class AnvilManager {
    public HashMap<String, CmdWarmUp> cooldowns = new HashMap<String, CmdWarmUp>();
    CMI plugin = null;

    public AnvilManager(CMI plugin) {
	this.plugin = plugin;
    }

    public int getRepairCost(ItemStack firstItem, ItemStack sacrifice, ItemStack result) {
	// The cost is 0 when the first item is empty, air or lacks Repairable meta.
	if (firstItem == null || firstItem.getType() == Material.AIR)
	    return 0;
	if (!firstItem.hasItemMeta())
	    return 0;

	ItemMeta firstMeta = firstItem.getItemMeta();
	if (!(firstMeta instanceof Repairable))
	    return 0;

	Repairable firstData = (Repairable) firstMeta;
	int firstPrice = 0;
	// Only a sacrifice with Repairable meta adds its stored cost plus one, so stored costs 3 and 1
	// give 3 + 2 = 5.
	if (sacrifice != null) {
	    if (!sacrifice.hasItemMeta()) {
	    } else {
		ItemMeta sacrificeMeta = sacrifice.getItemMeta();
		if (sacrificeMeta instanceof Repairable) {
		    firstPrice = ((Repairable) sacrificeMeta).getRepairCost() + 1;
		}
	    }
	}

	int totalPrice = firstData.getRepairCost() + firstPrice;
	if (result == null || result.getType() == Material.AIR)
	    return totalPrice;

	// Adds one when result and first item differ in having meta or a display name, or their names
	// differ ignoring case.
	if (result.hasItemMeta() != firstItem.hasItemMeta() 
		|| (result.hasItemMeta() && result.getItemMeta().hasDisplayName()) != firstMeta.hasDisplayName() 
		|| (result.hasItemMeta() && result.getItemMeta().hasDisplayName()) && (firstMeta.hasDisplayName()) && !result.getItemMeta().getDisplayName().equalsIgnoreCase(firstMeta.getDisplayName())) 
	    totalPrice++;

	// The result is already known to be non-air here, so any non-null sacrifice adds one, even one
	// whose meta added nothing: 5 + 1 + 1 = 7.
	if (sacrifice != null && result.getType() != Material.AIR)
	    totalPrice++;

	return totalPrice;
    }

}
