/*
 * Creates a warp at the sending player's current location from command arguments: a name, then an
 * optional permission flag, hand item, GUI slot and lore flag. The warp is refused with a message
 * and a null result if the name is taken and the user lacks redefine permission, if the name
 * breaks the manager's length limits, or if the player's warp count has reached their maximum.
 * Otherwise the warp is registered and a confirmation is sent.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import net.Quarilor.CMILib.Container.CMILocation;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.Warps.CmiWarp;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.utils.Util;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class setwarp implements Cmd {

	/**
	 * Registers the default message templates for the keys that perform passes to plugin.info;
	 * [warp] and [max] are filled in when the message is sent.
	 */
	@Override
	public void getExtra(ConfigReader c) {
		c.get("newSet", "&eNew warp (&6[warp]&e) set");
		c.get("noSet", "&cWarp with this name already exists");
		c.get("noMore", "&cYou have reached max allowed warp limit. ([max])");
	}

	@Override
	@CAnnotation(priority = 115, info = "&eSets warp location", args = "[warpName] (reqPermission) (hand) (slot) (autoLore)", tab = {

	}, explanation = {
			"Examples:",
			"/cmi setwarp spawn - simple warp to spawn",
			"/cmi setwarp spawn true - creates warp and will require cmi.command.warp.[warpname] permission node to use it",
			"/cmi setwarp spawn hand - creates warp will take item from hand to display in gui for this warp",
			"/cmi setwarp spawn 13 - creates warp and sets gui slot to be used in gui (1-54)",
			"/cmi setwarp spawn true hand 13 - creates warp with icon from hand, slot 13 and requires permission",
			"/cmi setwarp spawn true hand 13 false - same as previous, but doesn't generate lore" }, regVar = { 1, 2,
			3, 4, 5 }, consoleVar = 666)
	public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
		// The sender is treated as a player, and that player's location becomes the warp location.
		Player user = (Player) sender;

		String name = null;
		Boolean reqPerm = null;
		ItemStack item = null;
		Integer slot = null;
		Boolean autoLore = null;

		// The first argument is always the name, and later ones are matched by value, so "spawn
		// true hand 13 false" gives reqPerm true, the hand item, slot 12 and autoLore false.
		for (String a : args) {
			if (name == null)
				name = a;
			else if (reqPerm == null && a.equalsIgnoreCase("true"))
				reqPerm = true;
			else if (reqPerm == null && a.equalsIgnoreCase("false"))
				reqPerm = false;
			else if (a.equalsIgnoreCase("hand"))
				item = plugin.getNMS().getItemInMainHand(user);
			else {
				// Any other argument that parses as an integer becomes the slot, converted from
				// the 1-based number the user types to 0-based, so 13 becomes 12. A later number
				// overwrites an earlier one, and a failed parse leaves the slot unchanged.
				try {
					slot = Integer.parseInt(a) - 1;
				} catch (Exception e) {
				}
				// A true or false reaches this branch only once reqPerm is already set, so the
				// second boolean given controls autoLore.
				if (autoLore == null && a.equalsIgnoreCase("true"))
					autoLore = true;
				else if (autoLore == null && a.equalsIgnoreCase("false"))
					autoLore = false;
			}
		}

		// Flags left unspecified default to no permission being needed and lore being generated.
		if (reqPerm == null)
			reqPerm = false;

		if (autoLore == null)
			autoLore = true;

		// Colour codes are stripped, so the lookup, the length limits and the stored name all use
		// the plain text.
		String warpName = Util.CMIChatColor.stripColor(name);
		CmiWarp cw = plugin.getWarpManager().getWarp(warpName);
		// An existing warp with this name is replaced only by users who hold the redefine
		// permission.
		if (cw != null && !PermissionsManager.CMIPerm.command_warp_redefine.hasPermission(user)) {
			plugin.info(this, sender, "noSet");
			return null;
		}

		if (warpName.length() < plugin.getWarpManager().getMinLenght()) {
			plugin.sendMessage(sender, LC.info_valueToShort, "[min]", plugin.getWarpManager().getMinLenght());
			return null;
		}

		if (warpName.length() > plugin.getWarpManager().getMaxLenght()) {
			plugin.sendMessage(sender, LC.info_valueToLong, "[max]", plugin.getWarpManager().getMaxLenght());
			return null;
		}

		int i = plugin.getWarpManager().getWarpCount(user);
		int max = plugin.getWarpManager().getMaxWarps(user);
		// Reaching the maximum already blocks, so a player with a limit of 3 who has 3 warps
		// cannot add a fourth.
		if (i >= max) {
			plugin.info(this, sender, "noMore", "[max]", max);
			return null;
		}

		CmiWarp warp = new CmiWarp(warpName);

		warp.setReqPerm(reqPerm);
		warp.setLoc(new CMILocation(user.getLocation()));
		warp.setSlot(slot);
		warp.setAutoLore(autoLore);
		warp.setCreator(sender instanceof Player ? ((Player) sender).getUniqueId() : plugin.getServerUUID());

		// An empty hand (AIR) leaves the warp without a custom icon.
		if (item != null && item.getType() != Material.AIR)
			warp.setItem(item);
		plugin.getWarpManager().addWarp(warp);

		plugin.info(this, sender, "newSet", "[warp]", warp.getName());
		return true;
	}

}
