/*
 * Edits the lore of the item held in the main hand of the sender or of a -p: target. It can set a
 * line to new text, insert a blank line, or remove one line or all lines. One pass over the
 * arguments finds the line number, the "*" flag and the target, and the count of consumed
 * arguments marks where the lore text starts. The item meta is then rebuilt with the new lore
 * list, and an offline target's data is saved before feedback is sent.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import com.Quarilor.CMI.Containers.Snd;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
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
import org.bukkit.inventory.meta.ItemMeta;

public class itemlore implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("feedback", "&eYou have changed lore line to '&r&5[loreLine]&e' for &3[playerDisplayName]&e (&3[offon]&e).");
	c.get("noitem", "&cNot holding any item in hand.");
	c.get("removed", "&eItem lore line &6[line] &ewas removed for &3[playerDisplayName]&e (&3[offon]&e).");
	c.get("inserted", "&eItem lore line &6[line] &ewas inserted for &3[playerDisplayName]&e (&3[offon]&e).");
	c.get("maxLines", "&eThere is only &6[lines] &elines of lore.");
	c.get("blocked", "&eThis item is blocked from re-loring.");
    }

    @Override
    @CAnnotation(explanation = {},
		info = "&eChange items lore", args = "(-p:[playerName]) [linenumber/*] [remove/insert/ new lore line]", tab = { "-p:",
			"loreLine%%*", "currentItemLore" }, regVar = -100, consoleVar = -100, alias = true, customAlias = "!ilore",
		others = true, priority = 48)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	int line = -1;
	String target = null;
	boolean all = false;
	int v = 0;
	int prosessed = 0;
	// The counter v lets -p: count as the target only when it is the first argument and no line
	// number has been parsed yet.
	for (String one : args) {
	    v++;
	    if (one.equalsIgnoreCase("*")) {
		all = true;
		prosessed++;
	    } else {
		// Only the first numeric argument becomes the line number; later numbers stay part of the
		// lore text.
		if (line == -1) {
		    try {
			line = Integer.parseInt(one);
			prosessed++;
			continue;
		    } catch (NumberFormatException ex) {
		    }
		}
		if (one.startsWith("-p:") && line == -1 && v == 1) {
		    prosessed++;
		    target = one.replace("-p:", "");
		}
	    }
	}

	Player p = plugin.getTarget(sender, target, this);
	if (p == null && sender instanceof Player) {
	    prosessed--;
	    p = (Player) sender;
	}
	if (p == null) {
	    plugin.sendMessage(sender, LC.info_NoPlayer);
	    return null;
	}

	List<String> text = Arrays.asList(Arrays.copyOfRange(args, prosessed, args.length));

	StringBuilder sb = new StringBuilder();
	int ci = 0;
	for (String one : text) {
	    ci++;
	    sb.append(one);
	    if (ci != text.size())
		sb.append(" ");
	}

	if (line == -1)
	    line = 1;
	if (line < 1 || line > 20)
	    return false;

	if (!p.getName().equalsIgnoreCase(sender.getName()) && !PermissionsManager.CMIPerm.command_$1_others.hasPermission(sender, true, getClass().getSimpleName()))
	    return null;

	String stringLine = CMIChatColor.translate(sb.toString());
	int fline = line;

	ItemStack hand = plugin.getNMS().getItemInMainHand(p);

	if (hand == null || hand.getType().equals(Material.AIR)) {
	    plugin.info(this, sender, "noitem");
	    return null;
	}

	if (plugin.getConfigManager().getItemLoreTypeBlackList().contains(hand.getType())) {
	    plugin.info(this, sender, "blocked");
	    return null;
	}

	boolean changed = false;
	while (!changed) {
	    ItemMeta meta = null;
	    if (hand.hasItemMeta())
		meta = hand.getItemMeta();
	    else {
		// An item without meta borrows a fresh meta from a stone stack, so lore can still be set
		// on it.
		ItemStack dummyItem = new ItemStack(Material.STONE);
		meta = dummyItem.getItemMeta();
	    }
	    List<String> currentLore = new ArrayList<>();
	    List<String> newLore = new ArrayList<>();
	    if (meta.hasLore())
		currentLore = meta.getLore();
	    // Remove acts only when the item already has lore. On an item without lore, the word
	    // "remove" falls to the next branch and is written as a lore line.
	    if (meta.hasLore() && stringLine.equalsIgnoreCase("remove")) {
		if (currentLore.size() < line) {
		    plugin.info(this, sender, "maxLines", "[lines]", currentLore.size());
		    return null;
		}
		if (all)
		    currentLore.clear();
		else
		    currentLore.remove(line - 1);
		newLore = currentLore;
	    } else if (!stringLine.equalsIgnoreCase("insert")) {
		if (currentLore.size() >= line)
		    for (int i = 0; i < currentLore.size(); i++) {
			if (i == line - 1)
			    newLore.add(stringLine);
			else
			    newLore.add(currentLore.get(i));
		    } else {
		    for (int i = 0; i < line; i++) {
			if (i == line - 1)
			    newLore.add(stringLine);
			else if (i < currentLore.size())
			    newLore.add(currentLore.get(i));
			else
			    newLore.add("");
		    }
		}
	    } else {
		newLore = currentLore;
		// Insert pads with empty lines until index line-1 exists, then adds a blank line there,
		// pushing later lines down. For example, inserting at 2 on [a,b] gives [a,"",b].
		if (newLore.size() < line - 1)
		    while (newLore.size() < line - 1) {
			newLore.add("");
		    }

		newLore.add(line - 1, "");
	    }

	    meta.setLore(newLore);
	    hand.setItemMeta(meta);

	    // Online players get their inventory refreshed so the new lore appears. Offline targets
	    // are saved below instead.
	    if (p.isOnline())
		p.updateInventory();

	    changed = true;
	}

	if (!p.isOnline())
	    p.saveData();

	Snd snd = new Snd().setSender(sender).setTarget(p);
	if (stringLine.equalsIgnoreCase("remove"))
	    plugin.info(this, sender, "removed", "[line]", fline, snd);
	else if (stringLine.equalsIgnoreCase("insert"))
	    plugin.info(this, sender, "inserted", "[line]", fline, snd);
	else
	    plugin.info(this, sender, "feedback", "[line]", fline, "[loreLine]", stringLine, snd);

	return true;
    }

}
