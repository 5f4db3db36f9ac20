/*
 * Reports details of the item a target player holds in the main hand to the command sender, framed
 * by two splitter lines. getExtra supplies default templates for message keys, and perform fills
 * their bracketed placeholders with values read from the item. Lines go out in a fixed order: name
 * and material, display name, lore, stored and applied enchantments, entity type, durability,
 * custom model data and max stack size. Lines for optional properties are sent only when the item
 * has them.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.utils.Util;

import java.util.Map;

import net.Quarilor.CMILib.Enchants.CMIEnchantment;
import net.Quarilor.CMILib.Entities.CMIEntityType;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Items.CMIItemStack;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;

public class iteminfo implements Cmd {

    /**
     * Each key here is read back by perform through getIM or info under the same name, so renaming
     * a key here means renaming it there too.
     */
    @Override
    public void getExtra(ConfigReader c) {

	c.get("nameMat", " {gcp}Name: {gcs}[name] {gcp}Material: {gcs}[material]");
	c.get("mojangHover", "{gcp}Mojang Name: {gcs}[name]");
	c.get("display", " {gcp}Display Name: {gcs}[display]");
	c.get("lore", " {gcp}Lore:");
	c.get("loreLine", "   {gcs}[loreLine]");
	c.get("enchants", " {gcp}Enchants: {gcs}[enchants]");
	c.get("entityType", " {gcp}Entity Type: {gcs}[type]");
	c.get("customModel", " {gcp}Custom Model Data: {gcs}[data]");
	c.get("durability", " {gcp}Durability: {gcs}[current]{gcp}/{gcs}[max]");
	c.get("unbreakable", " {gcs}(Unbreakable)");
	c.get("stackSize", " {gcp}Max stack size: {gcs}[size]");

    }

    @Override
    @CAnnotation(priority = 47, info = "Show item information", args = "(playerName)", tab = "playername", explanation = {}, regVar = { 0, 1, 2 }, consoleVar = 1, others = true)
    public Boolean perform(CMI plugin, final CommandSender sender, final String[] args) {
        String playerName = null;
        // Only the first argument is kept, as the target player name; any later arguments are
        // skipped.
        for (String one : args) {
            if (playerName == null) {
                playerName = one;
                continue;
            }
        }

        Player pl = plugin.getTarget(sender, playerName, this);
        // A null target ends the command with a null result before any output is sent.
        if (pl == null)
            return null;

        ItemStack tem = CMIItemStack.getItemInMainHand(pl);

        CMIItemStack rawItem = new CMIItemStack(tem);

        CMIMaterial material = rawItem.getCMIType();

        LC.info_Spliter.sendMessage(sender);

        // The name line suggests the Bukkit material name on click and shows the material's other
        // name on hover.
        RawMessage rm = new RawMessage();
        rm.addText(CMILC.getIM(this, "nameMat", "[name]", rawItem.getRealName(), "[material]", material.getBukkitName()));
        rm.addSuggestion(material.getBukkitName());
        rm.addHover(CMILC.getIM(this, "mojangHover", "[name]", material.getMojangName()));

        rm.show(sender);

        if (tem.hasItemMeta()) {

            ItemMeta meta = tem.getItemMeta();

            if (meta.hasDisplayName()) {
                // The display name is used as the line text, the hover text and the click
                // suggestion alike.
                new RawMessage().addText(CMILC.getIM(this, "display", "[display]", meta.getDisplayName())).addHover(meta.getDisplayName())
                        .addSuggestion(meta.getDisplayName()).show(sender);
            }

            if (meta.hasLore()) {

                RawMessage lore = new RawMessage().addText(CMILC.getIM(this, "lore"));
                // Each lore line starts on a new line within one raw message, with the raw line
                // text as its own hover and click suggestion.
                for (String ss : meta.getLore())
                    lore.addText("\n").addText(CMILC.getIM(this, "loreLine", "[loreLine]", ss)).addHover(ss).addSuggestion(ss);
                lore.show(sender);
            }

            // lr joins entries with the locale list separator, added only once lr already holds
            // text, so two entries give "A -> 1", the separator, then "B -> 2".
            StringBuilder lr = new StringBuilder();

            // EnchantmentStorageMeta
            if (meta instanceof EnchantmentStorageMeta) {
                EnchantmentStorageMeta tmeta = (EnchantmentStorageMeta) meta;

                for (Map.Entry<Enchantment, Integer> one : tmeta.getStoredEnchants().entrySet()) {
                    if (!lr.toString().isEmpty())
                        lr.append(LC.info_ListSpliter.getLocale());
                    lr.append(CMIEnchantment.getTranslatedName(one.getKey()) + " -> " + one.getValue());
                }
            }

            if (!lr.toString().isEmpty())
                CMILC.info(this, sender, "enchants", "[enchants]", lr);

            // Potions and tipped arrows have their meta cast to PotionMeta; any failure in this
            // block is printed as a stack trace instead of ending the command.
            try {
                if (material.isPotion() || material.equals(CMIMaterial.TIPPED_ARROW)) {
                    PotionMeta pm = (PotionMeta) meta;
                    try {
                        if (pm.getBasePotionType() != null) {
                            pm.getBasePotionType();
                            lr = new StringBuilder();

                        }
                    } catch (Throwable e) {
                    }
                    if (!lr.toString().isEmpty())
                        CMILC.info(this, sender, "enchants", "[enchants]", lr);

                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }

        // Applied enchantments use a fresh builder, so an item with both stored and applied
        // enchantments gets two enchants lines.
        if (!tem.getEnchantments().isEmpty()) {

            StringBuilder lr = new StringBuilder();
            for (Map.Entry<Enchantment, Integer> one : tem.getEnchantments().entrySet()) {
                if (!lr.toString().isEmpty())
                    lr.append(LC.info_ListSpliter.getLocale());
                lr.append(CMIEnchantment.getTranslatedName(one.getKey()) + " -> " + one.getValue());
            }
            if (!lr.toString().isEmpty())
                CMILC.info(this, sender, "enchants", "[enchants]", lr);
        }

        // Spawn eggs and spawners are checked for an entity type; nothing is printed when it maps
        // to no known type.
        if (material.isMonsterEgg() || material == CMIMaterial.SPAWNER) {
            CMIEntityType type = CMIEntityType.getByType(rawItem.getEntityType());
            if (type != null) {
                CMILC.info(this, sender, "entityType", "[type]", type.getName());
            }
        }

        // dmg is damage taken, so the line shows remaining durability as max minus dmg: with max
        // 250 and dmg 50 it reads 200/250. An undamaged item skips this line.
        int dmg = CMIItemStack.getDurability(tem);
        if (dmg > 0) {
            int maxDmg = CMIItemStack.getMaxDurability(tem);
            CMILC.sendMessage(sender, CMILC.getIM(this, "durability", "[current]", maxDmg - dmg, "[max]", maxDmg) + (Util.isUnbreakable(tem) ? CMILC.getIM(this, "unbreakable") : ""));
        }

        Integer cIndex = Util.getCustomModelData(tem);
        // The custom model data line appears only when the item has a value set.
        if (cIndex != null)
            CMILC.info(this, sender, "customModel", "[data]", cIndex);

        // Max stack size is sent for every item, before the closing splitter.
        CMILC.info(this, sender, "stackSize", "[size]", tem.getMaxStackSize());

        LC.info_Spliter.sendMessage(sender);
        return true;
    }

}
