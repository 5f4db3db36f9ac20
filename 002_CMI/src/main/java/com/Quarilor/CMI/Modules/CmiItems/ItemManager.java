package com.Quarilor.CMI.Modules.CmiItems;

import com.Quarilor.CMI.CMI;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.Items.CMIItemStack;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Item look-ups for the plug-in, done by the library's item manager.
 */
public class ItemManager {

    /**
     * Block and item types the plug-in names directly, mapped onto the server's materials.
     */
    public enum CMIMaterial {
	SPAWNER;

	public Material getMaterial() {
	    return net.Quarilor.CMILib.Items.CMIMaterial.valueOf(name()).getMaterial();
	}

	/**
	 * Whether the server material is this type.
	 */
	public boolean equals(Material material) {
	    return material != null && material == getMaterial();
	}
    }

    private CMI plugin;

    public ItemManager(CMI plugin) {
	this.plugin = plugin;
    }

    /**
     * The item named by the text (type name, with optional :data and amount as the library reads
     * it), or null.
     */
    public CMIItemStack getItem(String name) {
	return CMILib.getInstance().getItemManager().getItem(name);
    }

    public CMIItemStack getItem(ItemStack item) {
	return CMILib.getInstance().getItemManager().getItem(item);
    }
}
