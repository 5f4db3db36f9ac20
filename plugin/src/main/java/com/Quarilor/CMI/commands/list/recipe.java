/*
 * Opens the recipe view for an item. It sorts the arguments into a page (-p:N), a custom flag, an
 * online player name and an item name, then resolves the target player. The page is raised to at
 * least 1, and -c is dropped when the sender lacks the custom-recipe permission. The item comes
 * from the given name or, without one, from the target's main hand. With no name and -c, the view
 * of custom recipes only is opened instead.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.Container.CMIText;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Items.CMIItemStack;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Recipes.CMIRecipeType;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class recipe implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
	cfg.get("type", "{gcs}[type]");

	// Adds one locale key per recipe type; the default label is the type's name with underscores
	// replaced by spaces, passed through firstToUpperCase.
	for (CMIRecipeType one : CMIRecipeType.values()) {
	    cfg.get("types." + one.toString(), CMIText.firstToUpperCase(one.toString().replace("_", " ")));
	}

	cfg.get("page", " {gcs}[current]{gcp}/{gcs}[total]");
	cfg.get("noRecipes", "{gcw}Cant find any recipes for this item");
    }

    @Override
    @CAnnotation(info = "Check item recipe", args = "(itemName) (-c)", tab = { "itemname", "playername", "-c" }, regVar = { 0, 1, 2, 3, 4 }, consoleVar = { 1, 2, 3, 4 }, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	CMIItemStack item = null;
	int page = 1;
	boolean custom = false;
	String itemName = null;
	String userName = null;

	for (String s : args) {
	    // "-p:3" sets page 3. If the number does not parse, the stack trace is printed and the
	    // argument falls through to the checks below, where it becomes the item name.
	    if (s.startsWith("-p:")) {
		try {
		    page = Integer.parseInt(s.substring("-p:".length(), s.length()));
		    continue;
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	    if (s.equalsIgnoreCase("-c")) {
		custom = true;
	    } else if (userName == null && CMIUser.getOnlinePlayer(s) != null) {
		userName = s;
	    } else
		itemName = s;
	}

	Player player = plugin.getTarget(sender, userName, this);
	if (player == null)
	    return null;

	// Values below 1, such as -p:0 or -p:-2, become page 1.
	if (page < 1)
	    page = 1;

	// Without the custom-recipe permission, -c is turned off and regular recipes are shown.
	if (custom && !PermissionsManager.CMIPerm.command_recipe_custom.hasPermission(sender, true))
	    custom = false;

	if (itemName != null) {
	    item = CMIItemStack.deserialize(itemName);
	} else {
	    if (custom) {
		return plugin.getRecipeManager().openOnlyCustomRecipeUI(player, page);
	    }
	    item = new CMIItemStack(CMIItemStack.getItemInMainHand(player));
	}

	// Error messages here go to the target player rather than the sender.
	if (item == null) {
	    LC.info_noItem.sendMessage(player);
	    return null;
	}

	// An empty main hand gives an air item, which is reported as nothing in hand.
	if (item.getCMIType().isAir()) {
	    LC.info_nothingInHand.sendMessage(player);
	    return null;
	}

	return plugin.getRecipeManager().openRecipeUI(player, item, page, custom);
    }
}
