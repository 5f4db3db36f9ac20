package com.Quarilor.CMI.Modules.CustomNBT;

import com.Quarilor.CMI.CMI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The plug-in's own data kept on items (commands attached to an item, limited uses) and the lore
 * line showing the uses left, whose text comes from Settings/CustomNBT.yml.
 */
public class CustomNBTManager {

    /**
     * Names of the plug-in's own item data entries.
     */
    public enum CustomNBTType {
	/** The commands attached to the item. */
	NBTCommands,
	/** How many times the item could be used when the limit was set. */
	CMILimitedUseMax,
	/** How many uses are left. */
	CMILimitedUseCurrent,
	/** The player who repaired the item, for repair share protection. */
	CMIRepairMan,
	/** The amount of an older money cheque, as a number. */
	MoneyCheque,
	/** The amount of a money cheque, as encoded text. */
	CMICheque;
    }

    private CMI plugin;
    private String usesLore = "&7Uses left: &e[uses]";

    public CustomNBTManager(CMI plugin) {
	this.plugin = plugin;
	loadConfig();
    }

    public void loadConfig() {
	ConfigReader c = new ConfigReader(new File(plugin.getDataFolder(), "Settings" + File.separator + "CustomNBT.yml"));
	c.addComment("UsesLore", "Lore line of items with limited uses. [uses] is the number of uses left");
	usesLore = c.get("UsesLore", usesLore);
	c.save();
    }

    /**
     * Puts the repair command's "last repaired by" line on the item, replacing an older one. The
     * owner is the name given, or, for null, the player whose id the item's repairer mark holds;
     * without either the item is left as it is.
     */
    public ItemStack updateRepairLore(ItemStack item, String ownerName) {
	if (item == null)
	    return null;
	if (ownerName == null) {
	    String id = new net.Quarilor.CMILib.NBT.CMINBT(item).getString(CustomNBTType.CMIRepairMan.name());
	    if (id == null)
		return item;
	    try {
		com.Quarilor.CMI.Containers.CMIUser user = plugin.getPlayerManager().getUser(java.util.UUID.fromString(id));
		ownerName = user == null ? null : user.getName();
	    } catch (IllegalArgumentException e) {
		return item;
	    }
	    if (ownerName == null)
		return item;
	}
	ItemMeta meta = item.getItemMeta();
	if (meta == null)
	    return item;
	String format = plugin.getLM().getMessage("command.repair.info.itemOwner", "[owner]", "\u0000");
	String prefix = CMIChatColor.stripColor(format.split("\u0000", 2)[0]);
	String line = plugin.getLM().getMessage("command.repair.info.itemOwner", "[owner]", ownerName);
	List<String> lore = meta.hasLore() && meta.getLore() != null ? new ArrayList<String>(meta.getLore()) : new ArrayList<String>();
	lore.removeIf(one -> !prefix.isEmpty() && CMIChatColor.stripColor(one).startsWith(prefix));
	lore.add(line);
	meta.setLore(lore);
	item.setItemMeta(meta);
	return item;
    }

    /**
     * The item with its uses line set to the number given: an existing uses line is replaced,
     * otherwise the line is added at the end of the lore.
     */
    public ItemStack updateUsesLore(ItemStack item, int uses) {
	if (item == null)
	    return null;
	ItemMeta meta = item.getItemMeta();
	if (meta == null)
	    return item;
	String prefix = CMIChatColor.stripColor(CMIChatColor.translate(usesLore.split("\\[uses\\]", 2)[0]));
	String line = CMIChatColor.translate(usesLore.replace("[uses]", String.valueOf(uses)));
	List<String> lore = meta.hasLore() && meta.getLore() != null ? new ArrayList<String>(meta.getLore()) : new ArrayList<String>();
	boolean replaced = false;
	for (int i = 0; i < lore.size(); i++) {
	    if (!prefix.isEmpty() && CMIChatColor.stripColor(lore.get(i)).startsWith(prefix)) {
		lore.set(i, line);
		replaced = true;
		break;
	    }
	}
	if (!replaced)
	    lore.add(line);
	meta.setLore(lore);
	item.setItemMeta(meta);
	return item;
    }
}
