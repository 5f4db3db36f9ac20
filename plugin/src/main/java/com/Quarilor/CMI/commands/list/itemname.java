/*
 * Implements a rename command for the item in a player's main hand. Any -p: argument names the
 * target, the other arguments are joined into the new name, and the word remove clears it. After
 * item, block-list and length checks, placeholders are resolved and color codes filtered for the
 * sender, then the name is stored through a CMIItemStack wrapper, optionally with an NBT marker,
 * before the target is saved and the sender told.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Config;
import com.Quarilor.CMI.Containers.CMIColorTypes;
import com.Quarilor.CMI.Containers.CMITextCleaner;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Items.CMIItemStack;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class itemname implements Cmd {

    /**
     * NBT key set to true when the config asks for renamed items to be marked.
     */
    public static final String indicator = "ModifiedName";

    @Override
    public void getExtra(ConfigReader cfg) {
	cfg.get("feedback", "{gcp}You have renamed item to {gcs}[itemname] {gcp}for {gcs}[playerDisplayName]{gcp}.");
	cfg.get("noitem", "{gcd}Not holding any item in hand.");
	cfg.get("removed", "{gcp}Item name was removed for {gcs}[playerDisplayName]{gcp}.");
	cfg.get("blocked", "{gcp}This item is blocked from renaming");
	cfg.get("maxLength", "{gcw}New value is to long. Max length {gcs}[length] {gcw}characters");
    }

    @Override
    @CAnnotation(info = "Rename items", args = "(-p:[playerName]) [remove/your new item name]", multiTab = {
	"[currentItemName]"}, regVar = -100, consoleVar = -100, alias = true, customAlias = {"!iname",
	    "rename"}, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	String line = "";
	String target = null;

	boolean remove = false;
	// Unlike itemlore, -p: is accepted at any position: "My -p:name Sword" targets name with the
	// item name "My Sword".
	for (String one : args) {
	    if (one.startsWith("-p:")) {
		target = one.replace("-p:", "");
		continue;
	    }

	    if (!line.isEmpty())
		line += " ";
	    line += one;
	}

	Player tr = plugin.getTarget(sender, target, this);

	if (tr == null)
	    return null;

	// An empty name returns false, as does a lone -p: argument.
	if (line.isEmpty())
	    return false;

	if (line.equalsIgnoreCase("remove"))
	    remove = true;

	ItemStack item = CMIItemStack.getItemInMainHand(tr);
	if (item == null || item.getType().equals(Material.AIR)) {
	    CMILC.info(this, sender, "noitem");
	    return null;
	}

	if (plugin.getUtilManager().blockedItemFromRenaming(sender, item, item, line)) {
	    CMILC.info(this, sender, "blocked");
	    return null;
	}

	CMIItemStack citem = new CMIItemStack(item);

	String res = plugin.getPlaceholderAPIManager().updatePlaceHolders(tr, line);

	// Length is checked on the placeholder-resolved text with colors stripped.
	if (Config.ItemRenamingMaxLength > 0 && CMIChatColor.stripColor(res).length() > Config.ItemRenamingMaxLength) {
	    CMILC.info(this, sender, "maxLength", "[length]", Config.ItemRenamingMaxLength);
	    return null;
	}

	res = CMITextCleaner.cleanFromColorCodes(sender, res, CMIColorTypes.itemname, true);

	// Text with no color code gets a leading &f, the white color code.
	if (CMIChatColor.getColor(res) == null)
	    res = "&f" + res;

	// With remove the display name is set to null, so the text computed above is not applied.
	citem.setDisplayName(remove ? null : res);
	if (plugin.getConfigManager().isItemNameMarkChanged())
	    citem.setNbt(indicator, true);

	plugin.save(tr);

	Snd send = new Snd().setSender(sender).setTarget(tr);

	if (!remove)
	    CMILC.info(this, sender, "feedback", "[itemname]", res, send);
	else
	    CMILC.info(this, sender, "removed", send);
	return true;
    }

}
