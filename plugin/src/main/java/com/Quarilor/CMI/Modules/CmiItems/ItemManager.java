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
	SPAWNER, EXPERIENCE_BOTTLE;

	public Material getMaterial() {
	    return net.Quarilor.CMILib.Items.CMIMaterial.valueOf(name()).getMaterial();
	}

	/** A new stack of one of this type. */
	public org.bukkit.inventory.ItemStack newItemStack() {
	    return net.Quarilor.CMILib.Items.CMIMaterial.valueOf(name()).newItemStack();
	}

	/**
	 * Whether the server material is this type.
	 */
	public boolean equals(Material material) {
	    return material != null && material == getMaterial();
	}

	/**
	 * Block and item types under the numeric ids of old game versions, in id order from 1 and
	 * from 256.
	 */
	private static final String[] LEGACY_BLOCKS = { "STONE", "GRASS_BLOCK", "DIRT", "COBBLESTONE", "OAK_PLANKS",
	    "OAK_SAPLING", "BEDROCK", "WATER", "WATER", "LAVA", "LAVA", "SAND", "GRAVEL", "GOLD_ORE", "IRON_ORE", "COAL_ORE",
	    "OAK_LOG", "OAK_LEAVES", "SPONGE", "GLASS", "LAPIS_ORE", "LAPIS_BLOCK", "DISPENSER", "SANDSTONE", "NOTE_BLOCK",
	    "RED_BED", "POWERED_RAIL", "DETECTOR_RAIL", "STICKY_PISTON", "COBWEB", "SHORT_GRASS", "DEAD_BUSH", "PISTON",
	    "PISTON_HEAD", "WHITE_WOOL", "MOVING_PISTON", "DANDELION", "POPPY", "BROWN_MUSHROOM", "RED_MUSHROOM",
	    "GOLD_BLOCK", "IRON_BLOCK", "SMOOTH_STONE_SLAB", "SMOOTH_STONE_SLAB", "BRICKS", "TNT", "BOOKSHELF",
	    "MOSSY_COBBLESTONE", "OBSIDIAN", "TORCH" };
	private static final String[] LEGACY_ITEMS = { "IRON_SHOVEL", "IRON_PICKAXE", "IRON_AXE", "FLINT_AND_STEEL",
	    "APPLE", "BOW", "ARROW", "COAL", "DIAMOND", "IRON_INGOT", "GOLD_INGOT", "IRON_SWORD", "WOODEN_SWORD",
	    "WOODEN_SHOVEL", "WOODEN_PICKAXE", "WOODEN_AXE", "STONE_SWORD", "STONE_SHOVEL", "STONE_PICKAXE", "STONE_AXE",
	    "DIAMOND_SWORD", "DIAMOND_SHOVEL", "DIAMOND_PICKAXE", "DIAMOND_AXE", "STICK", "BOWL", "MUSHROOM_STEW",
	    "GOLDEN_SWORD", "GOLDEN_SHOVEL", "GOLDEN_PICKAXE", "GOLDEN_AXE", "STRING", "FEATHER", "GUNPOWDER",
	    "WOODEN_HOE", "STONE_HOE", "IRON_HOE", "DIAMOND_HOE", "GOLDEN_HOE", "WHEAT_SEEDS", "WHEAT", "BREAD" };

	/**
	 * The type under an old numeric id (1 is stone, 276 the diamond sword); the library's NONE,
	 * whose material is null, for an id it does not know.
	 */
	public static net.Quarilor.CMILib.Items.CMIMaterial get(int id) {
	    String name = null;
	    if (id >= 1 && id <= LEGACY_BLOCKS.length)
		name = LEGACY_BLOCKS[id - 1];
	    else if (id >= 256 && id < 256 + LEGACY_ITEMS.length)
		name = LEGACY_ITEMS[id - 256];
	    return name == null ? net.Quarilor.CMILib.Items.CMIMaterial.NONE : net.Quarilor.CMILib.Items.CMIMaterial.get(name);
	}

	/**
	 * Whether the server material is a bed of any colour.
	 */
	public static boolean isBed(Material material) {
	    return net.Quarilor.CMILib.Items.CMIMaterial.isBed(material);
	}

	/**
	 * Whether the server material is a shulker box of any colour.
	 */
	public static boolean isShulkerBox(Material material) {
	    return net.Quarilor.CMILib.Items.CMIMaterial.isShulkerBox(material);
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
