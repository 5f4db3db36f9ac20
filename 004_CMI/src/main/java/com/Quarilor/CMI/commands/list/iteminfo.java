/*
 * Shows details of the item in the target player's main hand: a clickable name and material line,
 * then its display name, lore, stored and applied enchantments, entity type for spawn eggs and
 * spawners, durability, custom model data and max stack size, between two splitter lines. getExtra
 * registers the default templates under keys that perform later reads through CMILC.getIM and
 * CMILC.info with this command. perform resolves the target from the first argument, reads the
 * item once and then prints each section only when the item has that data.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.Map;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.Enchants.CMIEnchantment;
import net.Quarilor.CMILib.Entities.CMIEntityType;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Items.CMIItemStack;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Logs.CMIDebug;
import net.Quarilor.CMILib.NBT.CMINBT;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;

public class iteminfo implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
	// The bracketed tokens in these templates are replaced by the matching key and value pairs
	// that perform passes, so a key renamed here must also be renamed at its call site.
	cfg.get("nameMat", " &eName: &7[name] &eMaterial: &7[material]");
	cfg.get("mojangHover", "&eMojang Name: &7[name]");
	cfg.get("display", " &eDisplay Name: &7[display]");
	cfg.get("lore", " &eLore:");
	cfg.get("loreLine", "   &5[loreLine]");
	cfg.get("enchants", " &eEnchants: &7[enchants]");
	cfg.get("entityType", " &eEntity Type: &6[type]");
	cfg.get("customModel", " &eCustom Model Data: &6[data]");
	cfg.get("durability", " &eDurability: &6[current]&e/&6[max]");
	cfg.get("stackSize", " &eMax stack size: &6[size]");
    }

    @CAnnotation(info = "&eShow item information", args = "(playerName)", tab = "playername", regVar = {0, 1, 2}, consoleVar = 1, others = true, priority = 47)
    @Override
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	String pname = null;

	// Only the first argument is kept as the target name and later ones are ignored; with no
	// arguments pname stays null and is passed to getTarget as is.
	for (String one : args) {
	    if (pname == null) {
		pname = one;
	    }
	}
	Player p = plugin.getTarget(sender, pname, this);
	if (p == null)
	    return null;

	ItemStack i = CMILib.getInstance().getReflectionManager().getItemInMainHand(p);
	CMIMaterial material = CMIMaterial.get(i);
	CMIItemStack item = new CMIItemStack(i);

	// The numeric type ID is written to debug output only on 1.12 and lower.
	if (Version.isCurrentEqualOrLower(Version.v1_12_R1)) {
	    CMIDebug.d("ID: " + i.getType().getId());
	}

	CMIDebug.d("Tool:", item.isTool());

	LC.info_Spliter.sendMessage(sender);
	RawMessage rm = new RawMessage();
	// Clicking this line suggests the Bukkit material name in chat, and hovering shows the Mojang
	// name.
	rm.addText(CMILC.getIM(this, "nameMat", "[name]", item.getRealName(), "[material]", material.getBukkitName()));
	rm.addSuggestion(material.getBukkitName());
	rm.addHover(CMILC.getIM(this, "mojangHover", "[name]", material.getMojangName()));
	rm.show(sender);

	if (i.hasItemMeta()) {
	    ItemMeta meta = i.getItemMeta();
	    if (meta.hasDisplayName()) {
		new RawMessage().addText(CMILC.getIM(this, "display", "[display]", meta.getDisplayName())).addHover(meta.getDisplayName()).addSuggestion(meta.getDisplayName()).show(sender);

	    }
	    if (meta.hasLore()) {
		// The lore goes out as one message: each entry starts on a new line and gets its own hover
		// and a suggestion of that same entry text.
		RawMessage rml = new RawMessage().addText(CMILC.getIM(this, "lore"));
		for (String entry : meta.getLore()) {
		    rml.addText("\n").addText(CMILC.getIM(this, "loreLine", "[loreLine]", entry)).addHover(entry).addSuggestion(entry);
		}
		rml.show(sender);
	    }

	    // Stored enchantments such as those on enchanted books are joined as "Name -> level". A
	    // separator is added only once the builder has text, so two entries give "Sharpness -> 5",
	    // the separator, then "Unbreaking -> 3", with none at the start.
	    StringBuilder enchantList = new StringBuilder();
	    if (meta instanceof EnchantmentStorageMeta) {
		EnchantmentStorageMeta emeta = (EnchantmentStorageMeta) meta;

		for (Map.Entry<Enchantment, Integer> entry : emeta.getStoredEnchants().entrySet()) {

		    if (!enchantList.toString().isEmpty())
			enchantList.append(LC.info_ListSpliter.getLocale());

		    enchantList.append(CMIEnchantment.getTranslatedName(entry.getKey()) + " -> " + entry.getValue());
		}
	    }

	    if (!enchantList.toString().isEmpty())
		CMILC.info(this, sender, "enchants", "[enchants]", enchantList);

	    // Meta is cast to PotionMeta only for potion materials and tipped arrows; any failure is
	    // printed and the lines after it still show.
	    try {
		if (material.isPotion() || material.equals(CMIMaterial.TIPPED_ARROW)) {
		    PotionMeta pmeta = (PotionMeta) meta;

		    try {
			if (pmeta.getBasePotionType() != null) {
			    pmeta.getBasePotionType();
			    enchantList = new StringBuilder();
			}
		    } catch (Throwable e) {
		    }

		    if (!enchantList.toString().isEmpty())
			CMILC.info(this, sender, "enchants", "[enchants]", enchantList);

		}
	    } catch (Throwable e) {
		e.printStackTrace();
	    }
	}

	// Applied enchantments are collected apart from stored ones, so an item that has both gets two
	// enchant lines.
	if (!i.getEnchantments().isEmpty()) {
	    StringBuilder ted = new StringBuilder();
	    for (Map.Entry<Enchantment, Integer> entry : i.getEnchantments().entrySet()) {

		if (!ted.toString().isEmpty())
		    ted.append(LC.info_ListSpliter.getLocale());

		ted.append(CMIEnchantment.getTranslatedName(entry.getKey()) + " -> " + entry.getValue());
	    }

	    if (!ted.toString().isEmpty())
		CMILC.info(this, sender, "enchants", "[enchants]", ted);
	}

	if (material.isMonsterEgg() || material == CMIMaterial.SPAWNER) {
	    CMIEntityType ct = CMIEntityType.getByType(item.getEntityType());
	    if (ct != null)
		CMILC.info(this, sender, "entityType", "[type]", ct.getName());
	}

	// Shows remaining durability as max minus damage: a tool with max 1561 and damage 100 prints
	// 1461/1561. Types with a max of 0 skip this line.
	if (i.getType().getMaxDurability() > 0) {
	    CMILC.info(this, sender, "durability", "[current]", i.getType().getMaxDurability() - i.getDurability(), "[max]", i.getType().getMaxDurability());
	}

	// getInt returns null when the tag is absent, which skips the custom model line.
	Integer cmd = new CMINBT(i).getInt("CustomModelData");

	if (cmd != null)
	    CMILC.info(this, sender, "customModel", "[data]", cmd);

	CMILC.info(this, sender, "stackSize", "[size]", i.getMaxStackSize());
	LC.info_Spliter.sendMessage(sender);

	return true;
    }

}
