/*
 * Reports or changes the base anvil repair cost on the item a player holds in the main hand. One
 * pass over the arguments sorts them: action words pick the action, numbers become the amount, and
 * any other word becomes the target name. The item's meta must be Repairable before anything is
 * read. If no action word is given, the cost is only reported. Otherwise the new cost is worked
 * out, clamped at zero, written back, and the target is saved before both players get feedback.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.Repairable;

public class anvilrepaircost implements Cmd {
    @Override
    public void getExtra(ConfigReader c) {
        c.get("current", "{gcp}Current items base repair cost: {gcs}[cost]{gcp}.");
        c.get("noitem", "{gcw}Not holding any item in hand.");
        c.get("cantDetermineCost", "{gcw}Can't determine base repair cost for this item.");
        c.get("selffeedback", "{gcp}Base repair cost was set to {gcs}[amount] {gcp}for {gcs}[playerDisplayName]{gcp} item in hand.");
        c.get("targetfeedback", "{gcp}Your item repair cost was set to {gcs}[amount]{gcp} by {gcs}[senderDisplayName]{gcp}.");
    }

    private static enum Action {
	Set,
	Add,
	Clear,
	Take,
	None;
    }
    
    @Override
    @CAnnotation(priority = 280, info = "Set items repair cost", args = "(playerName) [amount]", tab = "playername", explanation = {"Example:", "/repaircost 10", "/repaircost set 10", "/repaircost add 10", "/repaircost take 10", "/repaircost Quarilor clear", "/repaircost Quarilor add 10"},
	regVar = { 0, 1, 2, 3 }, consoleVar = { 2, 3 }, alias = true, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	boolean silent = false;
	int amount = 0;
	String targetName = null;
	Action action = Action.None;
	// Later arguments override earlier ones, so with two numbers the last one becomes the amount.
	// Without the silent permission, "-s" is still consumed but has no effect.
	for (String oneArg : args) {
	    String oarg = oneArg.toLowerCase();
	    switch (oarg) {
	    case "-s":
		if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
		    silent = true;
		continue;
	    case "set":
		action = Action.Set;
		continue;
	    case "add":
		action = Action.Add;
		continue;
	    case "clear":
		action = Action.Clear;
		continue;
	    case "take":
		action = Action.Take;
		continue;
	    }

	    // Anything that isn't a number is taken as the target name
	    try {
		// A number on its own leaves the action at None, so the command only reports the cost
		// further down.
		amount = Integer.parseInt(oneArg);
	    } catch (NumberFormatException e) {
		targetName = oneArg;
	    }
	}

	// A negative amount becomes 0 before any action uses it, so "add -5" adds nothing.
	if (amount < 0) {
	    amount = 0;
	    LC.info_NoLessThan.sendMessage(sender, "[amount]", 0);
	}
	
	Player target = plugin.getTarget(sender, targetName, this);
	if (target == null)
	    return null;

	ItemStack item = CMILib.getInstance().getReflectionManager().getItemInMainHand(target);
	if (item == null || item.getType() == Material.AIR) {
	    CMILC.info(this, sender, "noitem");
	    return null;
	}
	ItemMeta meta = item.getItemMeta();
	if (meta == null || !(meta instanceof Repairable)) {
	    CMILC.info(this, sender, "cantDetermineCost");
	    return null;
	}

	Repairable repairable = (Repairable) meta;
	
	// With no action word, only the current cost is shown and the item is left untouched.
	if (args.length == 0 || action == Action.None) {
	    CMILC.info(this, sender, "current", "[cost]", repairable.getRepairCost());
	    return true;
	}

	// Set keeps the parsed amount as the new cost. For example, with a current cost of 7, "take
	// 10" gives -3, which the next check raises to 0.
	switch (action) {
	case Add:
	    amount = repairable.getRepairCost() + amount;
	    break;
	case Clear:
	    amount = 0;
	    break;
	case Take:
	    amount = repairable.getRepairCost() - amount;
	    break;
	default:
	    break;
	}

	if (amount < 0)
	    amount = 0;
	
	repairable.setRepairCost(amount);
	// The meta must be applied back to the stack; otherwise the changed cost would not reach the
	// held item.
	item.setItemMeta(meta);
	
	plugin.save(target);
	Snd snd = new Snd().setSender(sender).setTarget(target);
	CMILC.info(this, sender, "selffeedback", snd, "[amount]", repairable.getRepairCost());
	// The target is told only when it is a different player and "-s" was accepted.
	if (!target.getName().equalsIgnoreCase(sender.getName()) && !silent)
	    CMILC.info(this, target, "targetfeedback", snd, "[amount]", repairable.getRepairCost());
	
	return true;
    }

}
