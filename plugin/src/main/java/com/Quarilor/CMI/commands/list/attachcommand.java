/*
 * Attaches commands to the item held in the main hand by storing them in its NBT, lists them when
 * no arguments are given, and removes them with -c or -clear. Arguments are joined with spaces and
 * split on ;; into separate entries. A !limiteduse entry is dropped from that list and written
 * instead as equal max and current use counters plus lore. Between successive NBT writes the hand
 * item is re-read, so each write builds on the stack just stored.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import com.Quarilor.CMI.Modules.CustomNBT.CustomNBTManager;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class attachcommand implements Cmd {

    @Override
    @CAnnotation(
	    priority = 125,
	    info = "&eAttaches command to item",
	    args = "[command/-clear]",
	    tab = {},
	    explanation = {
		"Separate commands with ;;",
		"You can define to run command on left or right mouse click separately with",
		"!left! to perform command on left mouse click",
		"!right! to perform command on right click",
		"!limiteduse:[amount]! defines how many times you can use this item",
		"!cc! performs command from console, requires cmi.command.attachcommand.cc permission",
		"[interactedPlayer] inserts name of player you interacted while holding item",
		"Global variables working in addition with [itemUses]",
	    },
	    regVar = -666,
	    consoleVar = 666,
	    alias = true,
	    customAlias = "!powertool")
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	Player p = ((Player) sender);

	String formatedCommand = "";

	// Rejoins the arguments with single spaces, e.g. {"say", "hi;;heal"} gives "say hi;;heal",
	// which the later split turns into two entries.
	for (String arg : args) {
	    formatedCommand += formatedCommand.isEmpty() ? "" : " ";
	    formatedCommand += arg;
	}

	ItemStack hItem = plugin.getNMS().getItemInMainHand(p);

	if (hItem == null || hItem.getType() == Material.AIR) {
	    plugin.sendMessage(sender, LC.info_nothingInHand);
	    return true;
	}

	// With no arguments the stored list is shown numbered from 1 between two splitter lines, and
	// nothing is changed.
	if (args.length == 0) {

	    List<String> cmds = plugin.getNMS().getNBTList(hItem, CustomNBTManager.CustomNBTType.NBTCommands.name());
	    if (cmds.isEmpty()) {
		plugin.info(this, sender, "noCmds");
		return true;
	    }

	    int i = 0;
	    plugin.sendMessage(sender, LC.info_Spliter);
	    for (String one : cmds) {
		i++;
		plugin.info(this, sender, "list", "[id]", i, "[cmd]", one);
	    }
	    plugin.sendMessage(sender, LC.info_Spliter);
	    return true;
	}

	List<String> cmds = new ArrayList<String>();

	cmds.addAll(Arrays.asList(formatedCommand.split(";;")));

	// tmp is a copy to iterate over, because entries are removed from cmds inside the loop below.
	List<String> tmp = new ArrayList<String>(cmds);

	boolean s = true;

	// The check compares the whole joined string, so -clear followed by other words is handled as
	// a command to store.
	if (formatedCommand.equalsIgnoreCase("-c") || formatedCommand.equalsIgnoreCase("-clear")) {

	    // The two use counters and the command list are cleared one key at a time, each write
	    // stored back into the hand.
	    plugin.getNMS().setItemInMainHand(p, plugin.getNMS().setNBTInt(hItem, CustomNBTManager.CustomNBTType.CMILimitedUseMax.name(), null));

	    hItem = plugin.getNMS().getItemInMainHand(p);
	    plugin.getNMS().setItemInMainHand(p, plugin.getNMS().setNBTInt(hItem, CustomNBTManager.CustomNBTType.CMILimitedUseCurrent.name(), null));

	    hItem = plugin.getNMS().getItemInMainHand(p);
	    plugin.getNMS().setItemInMainHand(p, plugin.getNMS().setNBTList(hItem, CustomNBTManager.CustomNBTType.NBTCommands.name(), null));
	    p.updateInventory();
	    return true;
	}

	// Any !cc! prefix or !silent! marker the sender lacks permission for stops the command before
	// anything is stored; both checks ignore case.
	for (String one : tmp) {
	    if (one.toLowerCase().startsWith("!cc!") && !PermissionsManager.CMIPerm.command_attachcommand_cc.hasPermission(sender, true)) {
		s = false;
		break;
	    }
	    if (one.toLowerCase().contains("!silent!") && !PermissionsManager.CMIPerm.command_attachcommand_silent.hasPermission(sender, true)) {
		s = false;
		break;
	    }
	}

	if (!s)
	    return true;

	// Every entry starting with !limiteduse is taken out of the command list; e.g. !limiteduse:5!
	// parses "5!" with the ! removed, giving 5, while a bare !limiteduse, an unparsable number or
	// a value below 1 gives 1.
	for (String one : tmp) {

	    if (!one.toLowerCase().startsWith("!limiteduse"))
		continue;

	    cmds.remove(one);
	    int uses = 1;

	    if (one.toLowerCase().startsWith("!limiteduse:")) {
		try {
		    uses = Integer.parseInt(one.substring("!limiteduse:".length(), one.length()).replace("!", ""));
		} catch (Exception e) {
		}
	    }

	    if (uses < 1)
		uses = 1;

	    // Lore is updated first, then max and current are both set to the same count.
	    hItem = plugin.getCustomNBTManager().updateUsesLore(hItem, uses);

	    plugin.getNMS().setItemInMainHand(p, plugin.getNMS().setNBTInt(hItem, CustomNBTManager.CustomNBTType.CMILimitedUseMax.name(), uses));

	    hItem = plugin.getNMS().getItemInMainHand(p);
	    plugin.getNMS().setItemInMainHand(p, plugin.getNMS().setNBTInt(hItem, CustomNBTManager.CustomNBTType.CMILimitedUseCurrent.name(), uses));

	    hItem = plugin.getNMS().getItemInMainHand(p);

	}

	// If only a limit was given, cmds is empty and the existing command list is left as it is.
	if (!cmds.isEmpty())
	    plugin.getNMS().setItemInMainHand(p, plugin.getNMS().setNBTList(hItem, CustomNBTManager.CustomNBTType.NBTCommands.name(), cmds));

	plugin.getNMS().printNBT(p.getItemInHand(), sender);

	p.updateInventory();
	return true;
    }

    @Override
    public void getExtra(ConfigReader config) {
	// Default message lines; [id] and [cmd] are filled by the list loop above.
	config.get("list", " &e[id]. &6[cmd]");
	config.get("noCmds", " &eThere is no comamnds attached to this item");
	config.get("uses", "&eItem usages: &6[amount]");
	config.get("usesLeft", "!actionbar!&eItem uses left: &6[itemUses]");
    }

}
