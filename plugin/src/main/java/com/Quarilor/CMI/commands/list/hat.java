/*
 * Puts the item in the sender's main hand onto a target player's head, one item at a time, and
 * returns any previous helmet to the target's inventory. perform finds the target and asks
 * checkHatItem whether the held item may be worn. It then moves one item from the hand to the
 * helmet slot, fires a CMIArmorChangeEvent, saves the target and sends feedback. checkHatItem
 * applies the configured hat rules, and isHelmet decides which materials skip most of them.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIShulkerBox;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.events.CMIArmorChangeEvent;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Items.ArmorTypes;
import net.Quarilor.CMILib.Items.CMIItemStack;
import net.Quarilor.CMILib.Items.CMIMC;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.NBT.CMINBT;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class hat implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("feedback", "!actionbar!{gcp}You have successfully changed hat!");
	c.get("targetfeedback", "{gcp}Your hat was changed by {gcs}[senderDisplayName]{gcp}!");
	c.get("fullinv", "{gcs}[playerDisplayName] {gcp}inventory is full, can't change hat!");
	c.get("incorrect", "{gcs}Incorrect item in head slot, cant replace with new one. Remove it manually");
	c.get("cantUse", "{gcs}Can't use this item as a hat");

    }

    @Override
    @CAnnotation(info = "Place item like hat", args = "(playerName)", tab = "playername", regVar = { 0, 1, 2 }, consoleVar = 666, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	Player player = (Player) sender;

	boolean silent = false;

	String temp = null;

	// -s counts only when the sender has the silent permission; otherwise it is taken as a name,
	// and the last such argument names the target.
	for (String one : args) {
	    if (one.equalsIgnoreCase("-s") && PermissionsManager.CMIPerm.command_silent.hasPermission(sender)) {
		silent = true;
		continue;
	    }
	    temp = one;
	}

	Player target = plugin.getTarget(sender, temp, this);

	if (target == null) {
	    return null;
	}

	ItemStack hand = CMIItemStack.getItemInMainHand(player);

	if (hand == null)
	    return false;

	ItemStack hatItem = target.getInventory().getHelmet();
	// A firstEmpty of -1 means no free slot, so the old helmet would have nowhere to go and the
	// swap is refused; with no helmet, a full inventory is fine.
	if (target.getInventory().firstEmpty() == -1 && hatItem != null) {
	    CMILC.info(this, player, "fullinv", target);
	    return null;
	}

	// checkHatItem sends its own message before returning false; only an explicit false stops
	// here, while null and true both proceed.
	Boolean cantUse = checkHatItem(player, hand);

	if (cantUse != null && !cantUse) {
	    return null;
	}

	// The hand shrinks before the helmet is set: a stack of 5 leaves 4 in hand, and a single item
	// empties the hand.
	if (hand.getAmount() > 1) {
	    hand.setAmount(hand.getAmount() - 1);
	    CMIItemStack.setItemInMainHand(player, hand);
	} else {
	    CMIItemStack.setItemInMainHand(player, null);
	}

	if ((hand == null || hand.getType() == Material.AIR) && (hatItem == null || hatItem.getType() == Material.AIR)) {
	    LC.info_nothingInHand.sendMessage(sender);
	    return null;
	} else {
	    player.updateInventory();
	}

	// The clone is forced to 1 because hand itself may just have been lowered, for example to 4.
	ItemStack oneClone = hand.clone();
	oneClone.setAmount(1);

	// The old helmet goes into the inventory first; the free-slot check above made room for it.
	if (hatItem != null) {
	    target.getInventory().addItem(hatItem);
	    target.getInventory().setHelmet(null);
	}

	target.getInventory().setHelmet(oneClone);
	// Exceptions from updateInventory are ignored, so the event, the save and the feedback still
	// happen.
	try {
	    target.updateInventory();
	} catch (Exception e) {
	}

	// The event names the target as the player, with the old helmet and the new one.
	CMIArmorChangeEvent armorEquipEvent = new CMIArmorChangeEvent(target, CMIArmorChangeEvent.EquipMethod.SHIFT_CLICK, ArmorTypes.HELMET, hatItem, oneClone);
	Bukkit.getServer().getPluginManager().callEvent(armorEquipEvent);

	plugin.save(target);

	Snd snd = new Snd().setSender(sender).setTarget(target);

	CMILC.info(this, player, "feedback", snd);

	// The target is told only when its name differs from the sender's and -s was accepted as
	// silent.
	if (!target.getName().equalsIgnoreCase(sender.getName()) && !silent) {
	    CMILC.info(this, target, "targetfeedback", snd);
	}
	return true;
    }

    /**
     * Returns false after messaging the player when the item is refused, and null when a
     * non-helmet isn't an allowed head and the player lacks bypass; otherwise true, and a null
     * hand gives null. The lore, armor-item and enchantment rules apply only to items that
     * isHelmet rejects.
     */
    public static Boolean checkHatItem(Player player, ItemStack hand) {
	if (hand == null)
	    return null;

	boolean ignoreLored = false;
	Boolean b = null;

	CMIMaterial mat = CMIMaterial.get(hand);

	if (!isHelmet(hand)) {

	    // Lore blocks the item only when hatIgnoreLored is on and the lore list is non-empty.
	    ignoreLored = CMI.getInstance().getConfigManager().hatIgnoreLored && hand.hasItemMeta() && hand.getItemMeta().hasLore() && !hand.getItemMeta().getLore().isEmpty();

	    // With hatBlockArmorItems on, any non-air item that isn't a mob or player head and isn't
	    // whitelisted is refused.
	    if ((!mat.isAir() && CMI.getInstance().getConfigManager().hatBlockArmorItems && !mat.isMonsterHead() && !mat.isPlayerHead() && !CMI.getInstance().getConfigManager().hatWhiteList
		    .contains(mat))) {
		b = true;
	    }
	    if ((!mat.isAir() && CMI.getInstance().getConfigManager().hatBlockNoneHatEnchanted && !hand.getEnchantments().isEmpty() && !mat.isMonsterHead() && !mat.isPlayerHead())) {
		b = true;
	    }

	    // When neither rule decided and the whitelist isn't empty, the whitelist alone decides:
	    // listed materials pass and all others are refused.
	    if (!mat.isAir() && b == null && !CMI.getInstance().getConfigManager().hatWhiteList.isEmpty())
		b = !CMI.getInstance().getConfigManager().hatWhiteList.contains(mat);
	}
	if ((ignoreLored || b != null && b) && !PermissionsManager.CMIPerm.inventoryhat_bypass.hasPermission(player)) {
	    CMILC.info(hat.class, player, "cantUse");
	    return false;
	}

	// Items carrying a GadgetsMenu NBT string are refused, even for players with the bypass
	// permission.
	if (new CMINBT(hand).getString("GadgetsMenu") != null) {
	    CMILC.info(hat.class, player, "incorrect");
	    return false;
	}

	if (ignoreLored && !PermissionsManager.CMIPerm.inventoryhat_bypass.hasPermission(player)) {
	    CMILC.info(hat.class, player, "cantUse");
	    return false;
	}

	// A shulker box with any non-air content is refused regardless of bypass; an empty one passes
	// this check.
	if (CMIMaterial.isShulkerBox(hand.getType())) {
	    Inventory inv = CMIShulkerBox.getShulkerInv(hand);
	    if (inv != null) {
		for (ItemStack one : inv.getContents()) {
		    if (one == null || one.getType().equals(Material.AIR))
			continue;
		    CMILC.info(hat.class, player, "cantUse");
		    return false;
		}
	    }
	}

	if (!isHelmet(hand) && (!CMI.getInstance().getConfigManager().hatAllowMobHeads || (!mat.containsCriteria(CMIMC.SKULL) && !mat.containsCriteria(CMIMC.MONSTERHEAD) && !mat
	    .isPlayerHead())) && !PermissionsManager.CMIPerm.inventoryhat_bypass.hasPermission(player))
	    return null;

	return true;
    }

    /**
     * True for helmet materials and carved pumpkins, and also for skulls, monster heads and player
     * heads when hatAllowMobHeads is on; null gives false.
     */
    public static boolean isHelmet(ItemStack mat) {
	if (mat == null)
	    return false;
	CMIMaterial m = CMIMaterial.get(mat);

	if (!m.isHelmet() && (!CMI.getInstance().getConfigManager().hatAllowMobHeads || (!m.containsCriteria(CMIMC.SKULL) && !m.containsCriteria(CMIMC.MONSTERHEAD) && !m
	    .isPlayerHead())) && !m.equals(CMIMaterial.CARVED_PUMPKIN))
	    return false;
	return true;
    }
}
