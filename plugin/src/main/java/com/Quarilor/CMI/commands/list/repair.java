/*
 * Repairs a player's held item, off-hand item, armor or whole inventory, optionally charging money
 * and tagging items with who repaired them. The nested repairType enum picks the candidate items.
 * perform resolves the target and checks permission, then computes the cost from the item list. It
 * may stop to ask a player sender to confirm by clicking a rerun of the same command with -c. Each
 * repair then goes either straight through the utility manager or, when repair-share protection
 * applies, through a tagged item written back into the matching inventory slot.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIItemRepair;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.CustomNBT.CustomNBTManager;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.Quarilor.CMILib.Container.CMIArray;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Items.CMIItemStack;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.NBT.CMINBT;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class repair implements Cmd {

    public enum repairType {
	hand {
	    @Override
	    public List<ItemStack> getItems(Player p) {
		List<ItemStack> items = new ArrayList<ItemStack>();
		ItemStack item = CMIItemStack.getItemInMainHand(p);
		if (!CMI.getInstance().getUtilManager().canRepair(item))
		    return items;
		items.add(item);
		return items;
	    }
	},
	offhand {
	    @Override
	    public List<ItemStack> getItems(Player p) {
		List<ItemStack> items = new ArrayList<ItemStack>();
		ItemStack item = CMIItemStack.getItemInOffHand(p);
		if (!CMI.getInstance().getUtilManager().canRepair(item))
		    return items;
		items.add(item);
		return items;
	    }
	},
	armor {
	    @Override
	    public List<ItemStack> getItems(Player p) {
		return filterItems(p.getInventory().getArmorContents());
	    }
	},
	all {
	    @Override
	    public List<ItemStack> getItems(Player p) {
		return filterItems(p.getInventory().getContents());
	    }
	};

	/**
	 * A case-insensitive name lookup that returns null for unknown strings, which perform uses to
	 * treat such tokens as a player name.
	 */
	public static repairType get(String string) {
	    for (repairType one : repairType.values()) {
		if (one.name().equalsIgnoreCase(string))
		    return one;
	    }
	    return null;
	}

	public List<ItemStack> getItems(Player p) {
	    return new ArrayList<ItemStack>();
	}
    }

    @Override
    public void getExtra(ConfigReader c) {
	c.get("feedback", "{gcp}You have repaired {gcs}[amount]{gcp} items for {gcs}[playerDisplayName]{gcp}.");
	c.get("nothing", "{gcp}Nothing to repair");
	c.get("cant", "{gcp}Can't repair this item");
	c.get("feedbackMoney", "{gcp}You have repaired {gcs}[amount]{gcp} items for {gcs}[playerDisplayName]{gcp}. Cost: {gcs}[cost]");
	c.get("itemOwner", "{gcp}Last repaired by: {gcs}[owner]");
	c.get("cantUse", "!title!{gcw}Can't use this item!!subtitle!{gcp}Repair it your self!");
    }

    @Override
    @CAnnotation(info = "Repair items", args = "[hand/offhand/armor/all] (playerName)", multiTab = "hand,offhand,armor,all [playername]", explanation = {
	    "cmi.command.repair.hand - allows a user to repair items in their hand",
	    "cmi.command.repair.offhand - allows a user to repair items in their offhand",
	    "cmi.command.repair.armor - allows a user to repair items in armor slots",
	    "cmi.command.repair.all - allows a user to repair their whole inventory",
	    "cmi.command.repair.repairshare.bypass - allows a user to repair items without adding repair share protection"
    }, regVar = {
	    0,
	    1,
	    2,
	    3 }, consoleVar = {
		    2,
		    3 }, others = true)
    public Boolean perform(CMI plugin, final CommandSender sender, final String[] args) {

	repairType rt = repairType.hand;

	String playerName = null;
	boolean confirm = false;

	// -c only marks confirmation. Any other token is either a repair type or, failing that, the
	// player name, so with several names the last one wins.
	for (String s : args) {
	    switch (s.toLowerCase()) {
	    case "-c":
		confirm = true;
		continue;
	    default:
		break;
	    }

	    repairType c = repairType.get(s);
	    if (c != null)
		rt = c;
	    else
		playerName = s;
	}

	Player target = plugin.getTarget(sender, playerName, this);

	if (target == null)
	    return null;

	// $1 is filled with the enum name, for example hand.
	if (!PermissionsManager.CMIPerm.command_repair_$1.hasPermission(sender, true, rt.toString()))
	    return null;

	List<ItemStack> items = rt.getItems(target);

	Iterator<ItemStack> iterator = items.iterator();
	while (iterator.hasNext()) {
	    ItemStack one = iterator.next();
	    if (!plugin.getUtilManager().canRepair(one))
		iterator.remove();
	}

	if (items.isEmpty()) {
	    CMILC.info(this, sender, "nothing");
	    return null;
	}

	UUID repairer = null;

	// repairer stays null only for a player sender who holds the repair-share bypass. Console
	// repairs are always tagged with the target's own UUID.
	if (sender instanceof Player) {
	    if (!PermissionsManager.CMIPerm.command_repair_repairshare_bypass.hasPermission(sender))
		repairer = target.getUniqueId();
	} else
	    repairer = target.getUniqueId();

	int repaired = 0;
	double cost = CMIItemRepair.getRepairCost(items);

	// Money is involved only when the cost is positive, repair costs are enabled, the target is
	// online and the target lacks the repair bypass. The payer is the sender if the sender is a
	// player, otherwise the target.
	if (cost > 0D && plugin.getRepairManager().isRepairCostsMoney() && target.isOnline() && !PermissionsManager.CMIPerm.command_repair_bypass.hasPermission(target)) {
	    CMIUser user = sender instanceof Player ? plugin.getPlayerManager().getUser((Player) sender) : plugin.getPlayerManager().getUser(target);

	    if (user != null && !user.hasMoney(cost)) {
		LC.econ_notEnoughMoney.sendMessage(sender, "[amount]", plugin.getEconomyManager().format(cost));
		return null;
	    }

	    // Without -c, a player sender gets a clickable line that reruns the same arguments plus
	    // -c, so the balance check runs again before the withdrawal.
	    if (plugin.getRepairManager().isRepairConfirmation() && !confirm && sender instanceof Player) {
		RawMessage rm = new RawMessage();

		rm.addText(CMILC.info_repairConfirm.getLocale("[items]", items.size(), "[cost]", plugin.getEconomyManager().format(cost))).addHover(LC.info_Click).addCommand(CommandsHandler.getLabel() + " " + this.getClass().getSimpleName()
		    + " " + CMIArray.toString(args) + " -c");
		rm.show(sender);
		return null;
	    }

	    if (user != null)
		user.withdraw(cost);
	}

	for (ItemStack one : items) {
	    if (!plugin.getUtilManager().canRepair(one))
		continue;

	    ItemStack toDurp = one;
	    // On the protected path, the item rebuilt with the CMIRepairMan tag is repaired and placed
	    // in the first main-inventory slot equal to the original, or else in the first equal armor
	    // slot. The item counts as repaired only when such a slot was found.
	    if (plugin.getRepairManager().isRSProtectCommandRepair() && repairer != null) {

		ItemStack item = (ItemStack) new CMINBT(one).setString(CustomNBTManager.CustomNBTType.CMIRepairMan.name(), repairer.toString());

		ItemStack[] contents = target.getInventory().getContents();
		ItemStack[] armorContents = target.getInventory().getArmorContents();

		boolean found = false;
		boolean armor = false;
		for (int i = 0; i < contents.length; ++i) {
		    ItemStack c = contents[i];

		    if (c == null)
			continue;

		    if (!c.equals(one))
			continue;

		    ++repaired;

		    plugin.getUtilManager().repairItem(item);

		    contents[i] = item;
		    found = true;

		    plugin.getCustomNBTManager().updateRepairLore(item, null);
		    break;
		}

		if (!found) {
		    for (int i = 0; i < armorContents.length; ++i) {
			ItemStack a = armorContents[i];

			if (a == null)
			    continue;

			if (!a.equals(one))
			    continue;

			++repaired;

			plugin.getUtilManager().repairItem(item);

			armorContents[i] = item;
			armor = true;

			plugin.getCustomNBTManager().updateRepairLore(item, null);
			break;
		    }
		}

		// The main contents are always written back; the armor only when the item was placed
		// there.
		target.getInventory().setContents(contents);
		if (armor)
		    target.getInventory().setArmorContents(armorContents);
		continue;
	    }

	    // On the unprotected path, an item counts as repaired when repairItem returns non-null.
	    ItemStack found = plugin.getUtilManager().repairItem(toDurp);

	    if (found != null)
		++repaired;
	}

	// An offline target is saved instead of refreshed.
	if (target.isOnline())
	    target.updateInventory();
	else
	    plugin.save(target);

	if (target.isOnline())
	    target.updateInventory();
	else
	    plugin.save(target);

	Snd snd = new Snd().setSender(sender).setTarget(target);

	// The money message is chosen from the cost and the config alone, so it also appears when no
	// withdrawal happened, for example for a target with the bypass.
	if (cost > 0D && plugin.getRepairManager().isRepairCostsMoney())
	    CMILC.info(this, sender, "feedbackMoney", "[amount]", repaired, "[cost]", plugin.getEconomyManager().format(cost), snd);
	else
	    CMILC.info(this, sender, "feedback", "[amount]", repaired, snd);

	// Returns null when nothing was repaired, for example when no matching slot was found on the
	// protected path. The feedback message above is still sent in that case.
	return repaired == 0 ? null : true;
    }

    /**
     * Drops null slots, air and items the utility manager can't repair, and keeps the array order.
     */
    private static List<ItemStack> filterItems(ItemStack[] items) {
	List<ItemStack> fitems = new ArrayList<ItemStack>();
	for (ItemStack one : items) {
	    if (one == null || one.getType() == Material.AIR || !CMI.getInstance().getUtilManager().canRepair(one))
		continue;
	    fitems.add(one);
	}
	return fitems;
    }
}
