/*
 * Shows the sell value of a player's items, either a group chosen by the first argument (hand by
 * default) or a single item named by that argument. Each counted stack is priced through the worth
 * manager and printed as a clickable line whose hover holds the full price and any enchant price,
 * plus a damage note. Afterwards it prints the total, or the reasons the items are worthless.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Worth.WorthItem;
import com.Quarilor.CMI.Modules.Worth.WorthItemCheck;
import com.Quarilor.CMI.Modules.Worth.WorthManager.worthType;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Items.CMIItemStack;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class worth implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("worthless", "{gcp}Worthless");
	c.get("damaged", " {gcp}({gcs}[percent]% {gcp}damaged)");
	c.get("shulker", "{gcp}Remove items from shulker box before selling");
	c.get("repair", "{gcp}Repair before selling");
	c.get("basePrice", "{gcs}[itemName]{gcp}({gcs}[amount]{gcp}) -> {gcs}[price]");
	c.get("fullPrice", "{gcs}[price]");
	c.get("total", "{gcp}Total worth: {gcs}[total]");
    }

    @Override
    @CAnnotation(
	info = "Check item worth",
	args = "(all/blocks/hand/material)",
	tab = "all%%blocks%%hand%%[itemname]",
	explanation = {},
	regVar = {
	    0, 1
	},
	consoleVar = 666,
	others = false)
    public Boolean perform(final CMI cmi, CommandSender sender, String[] args) {
	Player player = (Player) sender;

	CMIItemStack citem = null;
	worthType type = worthType.hand;
	// The first argument is tried both as a group name and as an item name; a non-air item match
	// replaces the gathered list with that one item.
	if (args.length > 0 && worthType.getByName(args[0]) != null) {
	    type = worthType.getByName(args[0]);
	}

	if (args.length > 0) {
	    citem = CMILib.getInstance().getItemManager().getItem(args[0]);
	}

	List<ItemStack> list = cmi.getWorthManager().getItems(player, type);

	if (citem != null && !citem.getCMIType().isAir()) {
	    list.clear();
	    list.add(citem.getItemStack());
	}

	double totalWorth = 0D;

	Map<WorthItemCheck, Integer> amounts = new HashMap<WorthItemCheck, Integer>();

	boolean repair = false;

	// Null entries, shulker boxes that still hold items, and items with no worth entry are
	// skipped. The repair flag is set before these checks, so it can be raised by an item that is
	// later skipped.
	for (Iterator<ItemStack> iterator = list.iterator(); iterator.hasNext();) {
	    ItemStack one = iterator.next();
	    if (one == null)
		continue;
	    if (CMI.getInstance().getWorthManager().isRepairBeforeSell(one))
		repair = true;
	    if (CMI.getInstance().getWorthManager().isShulkerWithItems(one))
		continue;

	    WorthItem iw = CMI.getInstance().getWorthManager().getWorth(one);
	    if (iw == null)
		continue;
	    WorthItemCheck item = new WorthItemCheck(one);
	    item.setWorth(iw);

	    // The value stored is the stack size, later used to multiply the per-item price.
	    amounts.put(item, one.getAmount());
	}

	LC.info_Spliter.sendMessage(sender);
	for (Entry<WorthItemCheck, Integer> oneItem : amounts.entrySet()) {
	    Integer amount = oneItem.getValue();
	    WorthItemCheck witem = oneItem.getKey();
	    // Example: a stack of 16 at a sell price of 2.5 adds 40 to the total and shows 40 on its
	    // line.
	    totalWorth = totalWorth + (witem.getSellPrice(true, true) * amount);
	    CMIItemStack cm = CMILib.getInstance().getItemManager().getItem(witem.getItem());

	    Double eprice = witem.getEnchantSellPrice();

	    RawMessage rm = new RawMessage();
	    String prefix = CMILC.getIM(this, "basePrice", "[itemName]", cm.getRealName(), "[amount]", amount, "[price]", cmi.getEconomyManager().format(amount * witem.getSellPrice(true)));
	    // The hover holds the price from getSellPrice(false), plus a second line for the enchant
	    // price only when it is above zero.
	    String suffix = CMILC.getIM(this, "fullPrice", "[price]", cmi.getEconomyManager().format(witem.getSellPrice(false))) + (eprice > 0D ? " \nEnchant price: " + cmi.getEconomyManager().format(eprice) : "");
	    rm.addText(prefix).addHover(suffix);

	    double damage = CMI.getInstance().getWorthManager().damagePercentage(witem.getItem());
	    // The damage note is appended only for a positive damage percentage.
	    if (CMI.getInstance().getWorthManager().damagePercentage(witem.getItem()) > 0D) {
		rm.addText(CMILC.getIM(this, "damaged", "[percent]", damage));
	    }

	    rm.show(sender);

	}

	// At zero total the repair and filled-shulker hints come first, and "worthless" is always sent
	// last; the shulker hint only applies when the list holds a single item.
	if (totalWorth == 0D) {
	    if (repair)
		CMILC.info(this, sender, "repair");
	    if (list.size() == 1 && CMI.getInstance().getWorthManager().isShulkerWithItems(list.get(0)))
		CMILC.info(this, sender, "shulker");
	    CMILC.info(this, sender, "worthless");
	    return true;
	}

	// The list size includes skipped entries, so a total shows whenever more than one entry was
	// gathered, even if only one was priced.
	if (list.size() > 1)
	    CMILC.info(this, sender, "total", "[total]", cmi.getEconomyManager().format(totalWorth));

	return true;
    }
}
