/*
 * Moves one item from the sender's main hand onto the target's head and puts the old helmet into
 * the target's inventory. After resolving the target it refuses when the target's inventory has no
 * free slot or the current helmet carries a GadgetsMenu NBT string. It then takes one item from
 * the hand and swaps helmets.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.Snd;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class hat implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
	cfg.get("feedback", "!actionbar!&6You have successfully changed hat!");
	cfg.get("targetfeedback", "&6Your hat was changed by &3[senderDisplayName]&6!");
	cfg.get("fullinv", "&3[playerDisplayName] &6inventory is full, can't change hat!");
	cfg.get("incorrect", "&3Incorrect item in head slot, cant replace with new one. Remove it manually");
    }

    @Override
    @CAnnotation(info = "&ePlace item like hat", args = "(playerName)", tab = {
	    "playername"
    }, regVar = {
	    0, 1, 2
}, consoleVar = 666, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	// The sender is cast unconditionally, and the hand item always comes from the sender, even
	// when another player is the target.
	Player p = (Player) sender;

	Boolean silent = false;
	String target = null;

	for (String one : args) {
	    // Every other token overwrites target, so the last one wins; "-s" without silent
	    // permission is also taken as a target name.
	    if (one.equalsIgnoreCase("-s") && PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
		silent = true;
	    else
		target = one;
	}

	Player player = plugin.getTarget(sender, target, this);
	if (player == null)
	    return null;

	ItemStack inHand = plugin.getNMS().getItemInMainHand(p);

	ItemStack oldHelmet = player.getInventory().getHelmet();
	// A free slot is required for the old helmet, even when the head slot is empty.
	if (player.getInventory().firstEmpty() == -1) {
	    plugin.info(this, p, "fullinv", player);
	    return null;
	}

	if (oldHelmet != null && plugin.getNMS().getNBTString(oldHelmet, "GadgetsMenu") != null) {
	    plugin.info(this, p, "incorrect");
	    return null;
	}

	if (inHand != null) {

	    // The hand is reduced by one before the air check, so with an empty hand the slot is
	    // cleared first.
	    if (inHand.getAmount() > 1) {
		inHand.setAmount(inHand.getAmount() - 1);
		plugin.getNMS().setItemInMainHand(p, inHand);
	    } else {
		plugin.getNMS().setItemInMainHand(p, null);
	    }

	    // With an empty hand but an existing helmet, the code continues: the old helmet goes to
	    // the inventory and an air clone replaces it, which takes the hat off.
	    if (inHand.getType() == Material.AIR && (oldHelmet == null || oldHelmet.getType() == Material.AIR)) {
		plugin.sendMessage(sender, LC.info_nothingInHand);
		return null;
	    }

	    p.updateInventory();

	    if (oldHelmet != null) {
		player.getInventory().addItem(oldHelmet);
		player.getInventory().setHelmet(null);
	    }

	    // The clone is reset to 1 because inHand's amount was already reduced above.
	    ItemStack newItem = inHand.clone();
	    newItem.setAmount(1);

	    player.getInventory().setHelmet(newItem);
	    try {
		player.updateInventory();
	    } catch (Exception e) {
	    }
	    plugin.save(player);
	    Snd sn = new Snd().setSender(sender).setTarget(player);

	    // The sender's feedback ignores -s; only the target's notice is silenced.
	    plugin.info(this, p, "feedback", sn);
	    if (!player.getName().equalsIgnoreCase(sender.getName()) && !silent)
		plugin.info(this, player, "targetfeedback", sn);

	} else
	    return false;
	return true;
    }
}
