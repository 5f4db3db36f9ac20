/*
 * Renames a warp or opens its editor. The first argument names the warp, and any later argument is
 * the new name. A player who did not create the warp needs the "others" permission for this
 * command. With a new name that is not already taken, the warp is removed, renamed and added back.
 * Without one, the warp editor opens for the sender.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.Warps.CmiWarp;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class editwarp implements Cmd {

	@Override
	public void getExtra(ConfigReader config) {
		config.get("exists", "{gcw}Warp by this name ({gcs}[newName]{gcw}) already exists. Pick different one");
		config.get("updated", "{gcp}Updated name from {gcs}[oldName]{gcp} into {gcs}[newName]");
		config.get("placeItem", "{gcp}Place item to set custom icon");
		config.get("placeOffItem", "{gcp}Place item to set custom off icon");
		config.get("autoLore", "{gcp}Auto lore generation: [state]");
		config.get("group", "{gcp}Group: {gcs}[group]");
		config.get("newGroup", "{gcp}Enter new group name");
		config.get("displayName", "{gcp}DisplayName: {gcs}[displayName]");
		config.get("newDisplayName", "{gcp}Enter new display name");
		config.get("randomizeYaw", "{gcp}Randomize direction: [state]");
		config.get("permission", "{gcp}Requires permission to use: [state]");
		config.get("reqPermission", "{gcp}Show without permission: [state]");
		config.get("hidden", "{gcp}Hidden: [state]");
		config.get("primaryLocation", "{gcp}Primary location");
		config.get("secondaryLocation", "{gcp}Extra locations");
		config.get("uniqueLocation", "{gcp}Repeating locations: [state]");
		config.get("slot", "{gcp}Slot: {gcs}[slot]");
		config.get("page", "{gcp}Page: {gcs}[page]");
		config.get("overllaps", "{gcp}Overllaps with:");		
		config.get("notSet", "{gcp}Not set");

	}

	@Override
	@CAnnotation(info = "Edit warps", args = "(warpName) (newName)", tab = { "playerwarps" }, regVar = { 0, 1, 2 }, consoleVar = 2, others = true)
	public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

		String warpCurrent = null;
		String warpNew = null;

		// Each argument after the first replaces warpNew, so the last one wins.
		for (String arg : args) {
			if (warpCurrent == null) {
				warpCurrent = arg;
				continue;
			}

			warpNew = arg;
		}
		
		CmiWarp w = plugin.getWarpManager().getWarp(warpCurrent);

		// False is returned for an unknown warp.
		if (w == null)
			return false;
		
		// Console senders skip this check, and so does the warp's creator.
		if (sender instanceof Player && !w.getCreator().equals(((Player) sender).getUniqueId())) {			
			if (!PermissionsManager.CMIPerm.command_$1_others.hasPermission(sender, editwarp.class.getSimpleName())){
				LC.info_cantEdit.sendMessage(sender);
				return null;
			}
		}
		
		String oldName = w.getName();
		
		if (warpNew != null) {
			// Fails if any warp already answers to the new name, and names that warp in the
			// message.
			CmiWarp ifExist = plugin.getWarpManager().getWarp(warpNew);
			if (ifExist != null) {
				CMILC.info(this, sender, "exists", "[newName]", ifExist.getName());
				return null;
			}

			// The warp is removed under its old name, renamed, then added again, so the manager
			// registers it under the new name.
			plugin.getWarpManager().remove(w);
			
			w.setName(warpNew);
			
			plugin.getWarpManager().addWarp(w);
			
			CMILC.info(this, sender, "updated", "[oldName]", oldName, "[newName]", w.getName());
			return true;
		}

		// With no new name, the sender is cast to Player to open the editor.
		plugin.getWarpManager().openWarpEditor((Player) sender, w);
		
		return true;
	}

}
