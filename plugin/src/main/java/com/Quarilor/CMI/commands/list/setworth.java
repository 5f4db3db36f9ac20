/*
 * Sets an item's sell and/or buy price, or opens the worth GUI when no price flag is given. The
 * item comes from the first argument the item manager resolves, otherwise from the player's main
 * hand. The two prices are kept in order: sell is capped by an existing buy price, and buy is
 * raised to at least the sell price. The updated WorthItem is then written to file.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Worth.WorthItem;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.Container.CMINumber;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Items.CMIItemStack;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class setworth implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {

	// Default locale lines for this command; only "setSell" and "setBuy" are sent from perform.
	c.get("setSell", "{gcp}Set item sell price {gcs}[amount]");
	c.get("setBuy", "{gcp}Set item buy price {gcs}[amount]");

	c.get("notInUse", "{gcp}Mainly used for possible exploit detection");
	c.get("sellPrice", "{gcp}Sell price: {gcp}[amount]");
	c.get("buyPrice", "{gcp}Buy price: {gcs}[amount]");

	c.get("exploit", "{gce}Possible EXPLOIT!");
	c.get("ingredient", "{gcn}Ingredients");
	c.get("ingredients", "{gcs}[ingredient]{gcp}({gcs}[amount]{gcp}) = {gcs}[price]");
	c.get("notSet", "{gcp}price not set");
	c.get("notSetBuy", "{gcd}Buy price not set");
	c.get("result", "{gcp}Crafts into {gcs}[result]{gcp}({gcs}[amount]{gcp})");

	c.get("ingredientsPrice", "{gcp}Ingredient price: {gcs}[price]");
	c.get("resultPrice", "{gcp}Can be sold for: {gcs}[price]");
	c.get("explanation", "{gcn}Buy price is only used in detecting possible exploits");

    }

    @Override
    @CAnnotation(info = "Change item worth",
	args = "(itemname) -s:(sellPrice)",
	multiTab = {
	    "[itemname],-s:1",
	    "-s:1,-b:0.5"
	},
	regVar = {
	    0,
	    1,
	    2,
	    3
	},
	consoleVar = {
	    2,
	    3
	},
	others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	CMIItemStack i = null;
	Double amount = null;
	Double buyAmount = null;
	for (String oneArg : args) {

	    // A malformed "-s:" or "-b:" value is ignored and keeps any earlier value, so the last
	    // valid flag wins.
	    try {
		if (oneArg.startsWith("-s:"))
		    amount = Double.parseDouble(oneArg.substring("-s:".length()));
	    } catch (Exception e1) {
	    }

	    try {
		if (oneArg.startsWith("-b:"))
		    buyAmount = Double.parseDouble(oneArg.substring("-b:".length()));
	    } catch (Exception e1) {
	    }

	    // The first argument that resolves to an item is kept, but later arguments are still
	    // scanned for price flags.
	    if (i != null)
		continue;

	    i = CMILib.getInstance().getItemManager().getItem(oneArg);
	}

	// Players without a resolved item fall back to the item held in the main hand; console has no
	// fallback.
	if (i == null && sender instanceof Player)
	    i = new CMIItemStack(CMIItemStack.getItemInMainHand((Player) sender));

	// Air in the hand counts as no item.
	if (i == null || i.getType().equals(Material.AIR))
	    return false;

	// Without any price the GUI is opened, which console cannot use, so console gets false.
	if (amount == null && buyAmount == null) {
	    if (!(sender instanceof Player))
		return false;
	    plugin.getWorthManager().openWorthGui((Player) sender, i);
	    return true;
	}

	// An existing entry is updated in place; otherwise a new one is built from the stack.
	WorthItem w = plugin.getWorthManager().getWorth(i.getItemStack());
	if (w == null)
	    w = new WorthItem(i.getItemStack());

	if (amount != null) {
	    amount = CMINumber.clamp(amount, 0, amount);

	    // Without -b: the sell price never exceeds an existing positive buy price: buy 5 with -s:8 stores sell 5.
	    if (buyAmount == null && w.getBuyPrice() != null && w.getBuyPrice() > 0D) {
		amount = Math.min(amount, w.getBuyPrice());
	    }

	    w.setSellPrice(amount);
	    CMILC.info(this,
		sender,
		"setSell",
		"[amount]",
		amount);

	}

	if (buyAmount != null) {
	    buyAmount = CMINumber.clamp(buyAmount, 0, buyAmount);
	    // When both are given, buy is raised to sell: -s:8 -b:5 stores buy 8.
	    if (amount != null) {
		buyAmount = Math.max(buyAmount, amount);
	    } else {
		// With only -b:, the stored sell price is the floor: stored sell 3 and -b:2 store buy 3.
		if (w.getSellPrice() != null && w.getSellPrice() > 0D) {
		    buyAmount = Math.max(buyAmount, w.getSellPrice());
		}
	    }

	    w.setBuyPrice(buyAmount);

	    CMILC.info(this,
		sender,
		"setBuy",
		"[amount]",
		buyAmount);

	}

	// Written to file only after both prices are applied.
	CMI.getInstance().getWorthManager().updatePriceInFile(w);

	return true;
    }
}
