/*
 * Implements a command that edits the lore of the item in a player's main hand. It reads an
 * optional target, a line number or *, and joins the rest into text that sets that line, or is the
 * keyword remove or insert. The item must be present and its type not blacklisted, and the text
 * must fit the configured length, before a new lore list is built. Placeholders are then resolved
 * for the target. If any old line's text is missing from the result, the sender needs the
 * modification permission before the lore is written back, optionally marked in NBT, and the
 * target saved.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Config;
import com.Quarilor.CMI.Containers.CMIColorTypes;
import com.Quarilor.CMI.Containers.CMITextCleaner;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Items.CMIItemStack;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class itemlore implements Cmd {

    /**
     * NBT key set to true on the held item when the config asks for changed lore to be marked.
     */
    public static final String indicator = "ModifiedLore";

    /**
     * Registers default texts for this command's locale keys; bracketed tokens such as [line] are
     * filled in by the CMILC.info calls in perform.
     */
    @Override
    public void getExtra(ConfigReader cfg) {
        cfg.get("feedback", "{gcp}You have changed lore line ({gcs}[line]{gcp}) to '&r{gcs}[loreLine]{gcp}' for {gcs}[playerDisplayName]{gcp}.");
        cfg.get("noitem", "{gcd}Not holding any item in hand.");
        cfg.get("removed", "{gcp}Item lore line {gcs}[line] {gcp}was removed for {gcs}[playerDisplayName]{gcp}.");
        cfg.get("inserted", "{gcp}Item lore line {gcs}[line] {gcp}was inserted for {gcs}[playerDisplayName]{gcp}.");
        cfg.get("maxLines", "{gcp}There is only {gcs}[lines] {gcp}lines of lore.");
        cfg.get("blocked", "{gcp}This item is blocked from re-loring.");
        cfg.get("nomodification", "{gcw}You can't modify existing lore lines");
    }

    /**
     * Returns null when it stops early after a message or failed check, false for a line number
     * outside 1 to 20, and true after the lore is saved.
     */
    @Override
    @CAnnotation(info = "Change items lore", args = "(-p:[playerName]) [linenumber/*] [remove/insert/ new lore line]",
	multiTab = {"-p:,[loreLine],*,[currentItemLore] [loreLine],*,![currentItemLore] ![currentItemLore]"}, regVar = -100,
	consoleVar = -100,
	alias = true,
	customAlias = "!ilore",
	others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	int loreLine = -1;
	String target = null;
	boolean isAll = false;

	// Counts leading arguments consumed as options so the rest can form the lore text
	int i = 0;
	int usedArgs = 0;
	// Options must come first: any * and only the first integer are consumed, and -p: is honored
	// only as the very first argument; the first other argument ends the run. For example, "2
	// Hello world" gives loreLine 2, usedArgs 1 and the text "Hello world".
	for (String one : args) {
	    i++;
	    // A leading * is consumed as an option and, with remove, clears every
	    // line.
	    if (one.equalsIgnoreCase("*")) {
		isAll = true;
		usedArgs++;
		continue;
	    }
	    if (loreLine == -1) {
		try {
		    loreLine = Integer.parseInt(one);
		    usedArgs++;
		    continue;
		} catch (NumberFormatException e) {
		}
	    }
	    if (!one.startsWith("-p:") || loreLine != -1 || i != 1)
		break;
	    usedArgs++;
	    target = one.replace("-p:", "");
	}

	Player tr = plugin.getTarget(sender, target, this);

	if (tr == null && sender instanceof Player) {
	    usedArgs--;
	    tr = (Player) sender;
	}

	if (tr == null) {
	    LC.info_NoPlayer.sendMessage(sender);
	    return null;
	}

	// Drops the consumed options; the remaining words are joined with single spaces into the lore
	// text or keyword.
	args = Arrays.copyOfRange(args, usedArgs, args.length);

	List<String> strings = Arrays.asList(args);
	StringBuilder line = new StringBuilder();
	i = 0;
	for (String one : strings) {
	    i++;
	    line.append(one);
	    if (i != strings.size())
		line.append(" ");
	}

	// Acting on another player needs the others permission; names are compared case-insensitively.
	if (!tr.getName().equalsIgnoreCase(sender.getName())
	    && !PermissionsManager.CMIPerm.command_$1_others.hasPermission(sender, true, getClass().getSimpleName()))
	    return null;

	String s = CMIChatColor.translate(line.toString());
	ItemStack item = CMIItemStack.getItemInMainHand(tr);
	if (item == null || item.getType().equals(Material.AIR)) {
	    CMILC.info(this, sender, "noitem");
	    return null;
	}

	if (plugin.getConfigManager().getItemLoreTypeBlackList().contains(item.getType())) {
	    CMILC.info(this, sender, "blocked");
	    return null;
	}

	// Length is measured after stripping colors, and the message reuses the maxLength entry of the
	// itemname command.
	if (Config.ItemLoreMaxLength > 0 && CMIChatColor.stripColor(s).length() > Config.ItemLoreMaxLength) {
	    CMILC.info("itemname", sender, "maxLength", "[length]", Config.ItemLoreMaxLength);
	    return null;
	}

	s = CMITextCleaner.cleanFromColorCodes(sender, s, CMIColorTypes.itemlore, true);

	ItemMeta meta = null;

	// An item without meta gets a blank meta taken from a temporary stone stack, which setItemMeta
	// later applies to the held item.
	if (item.hasItemMeta())
	    meta = item.getItemMeta();
	else
	    meta = (new ItemStack(Material.STONE)).getItemMeta();

	if (loreLine == -1) {
	    if (meta.hasLore())
		loreLine = meta.getLore().size() + 1;
	    else
		loreLine = 1;
	}

	if (loreLine < 1 || loreLine > 20)
	    return false;

	int lNum = loreLine;

	List<String> lore = new ArrayList<String>();
	List<String> loreNew = new ArrayList<String>();

	if (meta.hasLore())
	    lore = meta.getLore();

	boolean changedLore = false;

	if (s.equalsIgnoreCase("remove")) {
	    if (!isAll && lore.size() < lNum) {
		CMILC.info(this, sender, "maxLines", "[lines]", lore.size());
		return null;
	    }
	    if (!isAll)
		lore.remove(lNum - 1);
	    else
		lore.clear();
	    changedLore = true;
	    loreNew = lore;
	} else if (s.equalsIgnoreCase("insert")) {
	    loreNew = lore;
	    if (loreNew.size() < lNum - 1) {
		while (loreNew.size() < lNum - 1) {
		    loreNew.add("");
		}
	    }

	    loreNew.add(lNum - 1, "");
	} else {

	    // Setting a line copies the old lore with index lNum - 1 replaced; if the lore is shorter
	    // it is padded with empty lines so the text lands at lNum, e.g. two lines set at 4 give
	    // old 1, old 2, empty, text.
	    if (lore.size() >= lNum) {
		for (int a = 0; a < lore.size(); a++) {
		    if (a == lNum - 1) {
			loreNew.add(s);
			continue;
		    }
		    loreNew.add(lore.get(a));
		}
	    } else {
		for (int a = 0; a < lNum; a++) {
		    if (a == lNum - 1) {
			loreNew.add(s);
			continue;
		    }
		    if (a < lore.size())
			loreNew.add(lore.get(a));
		    else
			loreNew.add("");

		}
	    }

	}

	// Placeholders are resolved for the target player, not the sender, and on every line of the
	// result.
	loreNew = plugin.getPlaceholderAPIManager().updatePlaceHolders(tr, loreNew);

	// Any previous line missing from the result means existing lore was modified
	for (int a = 0; a < lore.size(); a++) {
	    // Lines are matched by content anywhere in the result, not by position.
	    if (!loreNew.contains(lore.get(a))) {
		changedLore = true;
		break;
	    }
	}

	// Appending or padding keeps every old line, so only a change that drops an old line's text
	// calls for the modification permission.
	boolean mod = changedLore;
	if (mod && !PermissionsManager.CMIPerm.command_itemlore_modification.hasPermission(sender))
	    return null;

	meta.setLore(loreNew);
	item.setItemMeta(meta);
	CMIItemStack cItem = new CMIItemStack(item);
	if (plugin.getConfigManager().isItemLoreMarkChanged())
	    cItem.setNbt(indicator, true);

	// The target's inventory is resynced only if online; the target's data is then saved.
	if (tr.isOnline())
	    tr.updateInventory();

	plugin.save(tr);

	Snd send = new Snd().setSender(sender).setTarget(tr);

	// Feedback goes to the sender, chosen by the same keyword test used to build the lore.
	if (s.equalsIgnoreCase("remove"))
	    CMILC.info(this, sender, "removed", "[line]", lNum, send);
	else if (s.equalsIgnoreCase("insert"))
	    CMILC.info(this, sender, "inserted", "[line]", lNum, send);
	else
	    CMILC.info(this, sender, "feedback", "[line]", lNum, "[loreLine]", s, send);
	return true;
    }

}
