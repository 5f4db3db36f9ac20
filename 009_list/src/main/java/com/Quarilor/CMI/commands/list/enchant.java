/*
 * Adds, replaces, removes or clears enchantments on the item a player holds, or strips the
 * enchantments that the item's CMIItemStack does not list as valid. getExtra registers the message
 * keys and default texts that perform later sends through plugin.info and plugin.getIM. perform
 * first parses every argument into flags, an enchantment, a level and a target name. It then
 * checks permissions, level limits and the held item, changes the item, saves or refreshes the
 * player, and reports back. With no arguments it instead shows the sender the enabled enchantments
 * that fit their main-hand item, each with a suggested command.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.Snd;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Items.CMIItemStack;
import com.Quarilor.CMI.Modules.Enchants.CMIEnchantment;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;

public class enchant implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
        // Each call gives the default text for a message key; bracketed tokens such as [enchant],
        // [level] and [amount] are filled from the values perform passes with that key.
        cfg.get("feedback", "&eYou have enchanted item with &3[enchant]:[level]&e enchantment for &3[playerDisplayName]&e (&3[offon]&e).");
        cfg.get("removed", "&eYou have removed &3[enchant] &eenchanted from item for &3[playerDisplayName]&e (&3[offon]&e).");
        cfg.get("cleared", "&eCleared &3ALL &eenchantments from item for &3[playerDisplayName]&e (&3[offon]&e).");
        cfg.get("noitem", "&cNot holding any item in hand.");
        cfg.get("invalidEnchant", "&cYou dont have permission to enchant item with invalid enchantment");
        cfg.get("clearedInvalid", "&eRemoved &6[amount] &einvalid enchantments from item");
        cfg.get("inccorectId", "&eIncorrect enchant name or id.");
        cfg.get("wrongItem", "&eWrong item in your hand");
        cfg.get("enchantlimit", "&cYou dont have access to this enchantment");
        cfg.get("levellimit", "&cLevel is too high, max allowed is &e[level].");
        cfg.get("posible", "&ePossible enchants: ");
        cfg.get("posibleList", "&6[enchant]");
    }

    @CAnnotation(info = "&eEnchant items",
	    args = "(playerName) [enchant] [level] (-o) (-onlyvalid) (-keeponlyvalid) (-inform) (-s) (-i:[itemName(:data)])",
	    tab = {
		    "playername%%enchant",
		    "enchant%%maxenchantlevel", "maxenchantlevel"
	    },
	    explanation = "-o will take item from offhand",
	    regVar = {
		    0,
		    1,
		    2,
		    3,
		    4,
		    5,
		    6,
		    7
	    },
	    consoleVar = {
		    2,
		    3,
		    4,
		    5,
		    6,
		    7
	    },
	    others = true)
    @Override
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	// -1 marks the level as not yet given, so the parsing loop can still take a later number as
	// the level; it becomes 1 if no number appears.
	String target = null;
	boolean clear = false;
	Enchantment iEnch = null;
	int level = -1;
	boolean offhand = false;
	boolean maxValid = false;
	boolean clearInvalid = false;
	boolean inform = false;
	boolean silent = false;
	CMIItemStack cItem = null;

	// Without arguments list the enchantments applicable to the held item
	if (args.length == 0) {
	    Player player = (Player) sender;
	    ItemStack item = plugin.getNMS().getItemInMainHand(player);
	    if (item == null || item.getType() == Material.AIR)
		return false;

	    // Collected in a HashSet, so each enchantment appears once, but the order of the shown
	    // list is unspecified.
	    Set<Enchantment> pe = new HashSet<>();
	    for (Enchantment ench : CMIEnchantment.values()) {
		if (CMIEnchantment.isEnabled(ench) && ench.canEnchantItem(item))
		    pe.add(ench);
	    }

	    RawMessage rm = new RawMessage();
	    rm.addText(plugin.getIM(this, "posible"));

	    // coma stays empty until the first name is written, so the separator goes only between
	    // entries and never before the first.
	    String coma = "";
	    for (Enchantment ench : pe) {
		if (CMIEnchantment.getName(ench) == null)
		    continue;
		if (!coma.isEmpty())
		    rm.addText(plugin.getMsg(LC.info_ListSpliter));
		rm.addText(plugin.getIM(this, "posibleList", "[enchant]", CMIEnchantment.getName(ench)))
		  .addHover(plugin.getIM(this, "posibleList", "[enchant]", CMIEnchantment.getName(ench)))
		  .addSuggestion("/cmi enchant " + CMIEnchantment.getName(ench) + " " + plugin.getEnchantManager().getMaxLevel(ench));
		coma = "s";

	    }

	    rm.show(player);

	    return true;

	}

	// Flags match case-insensitively, except the -i: prefix. Any other word is tried as an
	// enchantment until one is found, then as a level until one parses, and otherwise becomes the
	// target, so a later unmatched word overwrites an earlier target. Example: for "Steve X 3", if
	// Steve matches no enchantment it becomes the target, X sets the enchantment and 3 the level.
	for (String one : args) {
	    if (one.equalsIgnoreCase("-o"))
		offhand = true;
	    else if (one.equalsIgnoreCase("-onlyvalid"))
		maxValid = true;
	    else if (one.equalsIgnoreCase("-keeponlyvalid"))
		clearInvalid = true;
	    else if (one.startsWith("-i:"))
		cItem = plugin.getItemManager().getItem(one.substring("-i:".length()));
	    else if (one.equalsIgnoreCase("-inform"))
		inform = true;
	    else if (one.equalsIgnoreCase("-s")) {
		// Without the silent permission -s is ignored; it is still consumed here rather than
		// becoming a target.
		if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
		    silent = true;
	    }

	    else if (one.equalsIgnoreCase("clear"))
		clear = true;
	    else {
		if (iEnch == null) {
		    iEnch = CMIEnchantment.get(one);
		    // A disabled enchantment counts as not found, so the word falls through to the level
		    // and target checks.
		    if (iEnch != null && !CMIEnchantment.isEnabled(iEnch))
			iEnch = null;
		    if (iEnch != null)
			continue;
		}
		if (level == -1) {
		    try {
			level = Integer.parseInt(one);
			continue;
		    } catch (NumberFormatException e) {
		    }
		}
		target = one;
	    }
	}
	if (level == -1)
	    level = 1;

	// Only clear and -keeponlyvalid can work without an enchantment.
	if (iEnch == null && (!clear) && !clearInvalid) {
	    plugin.info(this, sender, "inccorectId");
	    return null;
	}

	Player player = plugin.getTarget(sender, target, this);
	if (player == null)
	    return null;

	// A level above the manager's maximum is refused unless the sender has the bypass permission;
	// with a max of 5, level 6 stops here. clear skips this check.
	if (!clear && iEnch != null && plugin.getEnchantManager().getMaxLevel(iEnch) < level && !PermissionsManager.CMIPerm.command_enchant_bypasslimit.hasPermission(sender)) {
	    if (!silent)
		plugin.info(this, sender, "levellimit", "[level]", plugin.getEnchantManager().getMaxLevel(iEnch));
	    if (inform && !sender.getName().equals(player.getName()) && player.isOnline())
		plugin.info(this, player, "levellimit", "[level]", plugin.getEnchantManager().getMaxLevel(iEnch));
	    return true;
	}

	// The per-enchantment permission uses the enchantment name with underscores removed.
	if (!clear && iEnch != null && plugin.getEnchantManager().isRequireSpecificPermission() && !PermissionsManager.CMIPerm.enchantments_$1.hasPermission(sender, CMIEnchantment.getName(iEnch).replace("_", ""))) {
	    plugin.info(this, sender, "enchantlimit");
	    return null;
	}

	if (!clear && iEnch != null && plugin.getEnchantManager().isPermissionLevelLimit() && sender instanceof Player) {
	    // The level cap comes from the sender's permission info for this enchantment; with no
	    // value found the cap is 1, so level 2 is refused. This runs only for player senders.
	    Double permLimit = plugin.getPermissionsManager().getPermissionInfo((Player) sender, PermissionsManager.CMIPerm.enchantments_$1_$2.getPermission(CMIEnchantment.getName(iEnch).replace("_", ""), "")).getMaxValue();

	    if (permLimit == null)
		permLimit = 1D;

	    if (permLimit < level) {
		plugin.info(this, sender, "levellimit", "[level]", permLimit.intValue());
		return null;
	    }
	}

	// The main hand is read first; -o replaces it with the off-hand item.
	ItemStack item = plugin.getNMS().getItemInMainHand(player);
	if (offhand)
	    item = plugin.getRef().getItemInOffHand(player);

	if (item == null || item.getType() == Material.AIR) {
	    if (!silent)
		plugin.info(this, sender, "noitem");
	    if (inform && !sender.getName().equals(player.getName()) && player.isOnline())
		plugin.info(this, player, "noitem");
	    return false;
	}

	CMIItemStack citem = plugin.getItemManager().getItem(item);

	// With -i:, the held item must match the named item, or nothing changes.
	if (cItem != null && !cItem.isSimilar(item)) {
	    if (!silent)
		plugin.info(this, sender, "wrongItem");
	    if (inform && !sender.getName().equals(player.getName()) && player.isOnline())
		plugin.info(this, player, "wrongItem");
	    return null;
	}

	// An enchantment outside the item's valid list is refused when -onlyvalid is given or when the
	// sender lacks the bypass permission.
	if (iEnch != null && !citem.getValidEnchants().contains(iEnch) && (maxValid || !PermissionsManager.CMIPerm.command_enchant_bypassinvalid.hasPermission(sender))) {
	    if (!silent)
		plugin.info(this, sender, "invalidEnchant");
	    if (inform && !sender.getName().equals(player.getName()) && player.isOnline())
		plugin.info(this, player, "invalidEnchant");
	    return null;
	}

	int cleared = 0;

	if (clearInvalid) {

	    // Loops over a copy so that removing enchantments from the item does not change the map
	    // being iterated; cleared counts each removal for the clearedInvalid message.
	    Map<Enchantment, Integer> ee = new HashMap<>(item.getEnchantments());
	    for (Entry<Enchantment, Integer> one : ee.entrySet()) {
		if (!citem.getValidEnchants().contains(one.getKey())) {
		    item.removeEnchantment(one.getKey());
		    cleared++;
		}
	    }

	} else {
	    // A plain book becomes an enchanted book, so the enchantment is stored in its
	    // EnchantmentStorageMeta rather than applied to the book.
	    if (item.getType() == Material.BOOK)
		item.setType(Material.ENCHANTED_BOOK);

	    if (item.getType() == Material.ENCHANTED_BOOK) {

		EnchantmentStorageMeta eMeta = (EnchantmentStorageMeta) item.getItemMeta();

		if (clear) {

		    for (Entry<Enchantment, Integer> one : eMeta.getStoredEnchants().entrySet())
			eMeta.removeStoredEnchant(one.getKey());

		    item.setItemMeta(eMeta);
		} else {
		    // The old entry is removed before adding, so an existing level is replaced; level 0
		    // leaves it removed.
		    eMeta.removeStoredEnchant(iEnch);

		    if (level != 0)
			eMeta.addStoredEnchant(iEnch, level, true);

		    item.setItemMeta(eMeta);
		}

	    } else if (clear) {
		for (Entry<Enchantment, Integer> one : item.getEnchantments().entrySet())
		    item.removeEnchantment(one.getKey());
	    } else {
		item.removeEnchantment(iEnch);

		// addUnsafeEnchantment skips Bukkit's level and item checks, which the validity and limit
		// checks above handle instead.
		if (level != 0)
		    item.addUnsafeEnchantment(iEnch, level);
	    }
	}

	// An offline target's data is written with saveData; an online target gets updateInventory so
	// the client shows the new item.
	if (!player.isOnline())
	    player.saveData();
	else
	    player.updateInventory();

	// iEnch is null when clearing, so enchName may stay null and is used only in messages that
	// name an enchantment.
	String enchName = CMIEnchantment.getName(iEnch);
	if (enchName != null)
	    enchName = enchName.replace("_", " ");

	Snd send = new Snd().setSender(sender).setTarget(player);
	if (!silent) {
	    if (!clear) {
		// Message choice: cleared for clear; removed when the level is 0 or less; clearedInvalid
		// for -keeponlyvalid with a positive level; feedback otherwise.
		if (level > 0) {
		    if (clearInvalid) {
			plugin.info(this, sender, "clearedInvalid", "[amount]", cleared, send);
		    } else
			plugin.info(this, sender, "feedback", "[enchant]", enchName, "[level]", level, send);
		} else
		    plugin.info(this, sender, "removed", "[enchant]", enchName, send);
	    } else
		plugin.info(this, sender, "cleared", send);
	}

	// With -inform, the same message goes to the target when it is someone other than the sender
	// and is online.
	if (inform && !sender.getName().equals(player.getName()) && player.isOnline())
	    if (!clear) {
		if (level > 0)
		    if (clearInvalid)
			plugin.info(this, player, "clearedInvalid", "[amount]", cleared, send);
		    else
			plugin.info(this, player, "feedback", "[enchant]", enchName, "[level]", level, send);
		else
		    plugin.info(this, player, "removed", "[enchant]", enchName, send);
	    } else
		plugin.info(this, player, "cleared", send);
	return true;
    }

}
