/*
 * Command that opens an anvil GUI for the sender or a named player. It refuses on 1.18 and newer
 * servers outside the Paper branch, and on Mohist at 1.12 or older. It then parses an optional
 * target and a silent flag, and sends feedback unless silent. Finally it opens a CMIAnvilGUI whose
 * close handler returns items left in the anvil to the target. Senders with the anvil colour
 * permission get colour renaming.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIPlayerInventory;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Anvil.CMIAnvilGUI;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Version.MinecraftPlatform;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.ItemStack;

public class anvil implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("feedback", "{gcp}You have opened anvil for {gcs}[playerDisplayName]{gcp}.");
	c.get("targetfeedback", "{gcs}[senderDisplayName]{gcp} opened anvil for you.");
    }

    @Override
    @CAnnotation(priority = 121, info = "Open anvil", args = "(playerName) (-s)", tab = { "playername", "%%-s" }, explanation = {}, regVar = {
	    0, 1, 2 }, consoleVar = {
		    1, 2 }, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	if (Version.isCurrentEqualOrHigher(Version.v1_18_R1) && !Version.isPaperBranch()) {
	    LC.info_spigotNotSupported.sendMessage(sender);
	    return null;
	}

	if (Version.isCurrentEqualOrLower(Version.v1_12_R1) && Version.getPlatform().equals(MinecraftPlatform.mohist)) {
	    LC.info_versionNotSupported.sendMessage(sender);
	    return null;
	}

	boolean silent = false;
	String targetName = null;
	// -s counts as the silent flag only for senders with the silent permission; otherwise it is
	// taken as a name, and the last name argument wins, so ["Steve", "-s"] with permission targets
	// Steve silently.
	for (String arg : args) {
	    if (arg.equalsIgnoreCase("-s") && PermissionsManager.CMIPerm.command_silent.hasPermission(sender)) {
		silent = true;
		continue;
	    }
	    targetName = arg;
	}

	final Player target = plugin.getTarget(sender, targetName, this);
	if (target == null)
	    return null;

	if (!target.isOnline()) {
	    LC.info_NotOnline.sendMessage(sender);
	    return null;
	}

	if (!silent) {
	    Snd snd = new Snd().setSender(sender).setTarget(target);
	    CMILC.info(this, sender, "feedback", snd);
	    // The target is only told separately when it is not the sender, compared by name ignoring
	    // case.
	    if (!target.getName().equalsIgnoreCase(sender.getName()))
		CMILC.info(this, target, "targetfeedback", snd);
	}

	// Create an instance of the AnvilGUI
	CMIAnvilGUI gui = new CMIAnvilGUI(target, new CMIAnvilGUI.AnvilClickEventHandler() {
	    @Override
	    public void onAnvilClick(CMIAnvilGUI.AnvilClickEvent clickEvent) {

	    }

	    @Override
	    public void onAnvilClose(InventoryCloseEvent event) {
		// Give items left in the anvil back to the player, dropping them if the inventory is full
		ItemStack[] is = event.getInventory().getContents();

		// The contents are copied out before the anvil is cleared, so the returned items do not
		// also stay in the anvil.
		event.getInventory().clear();

		CMIUser user = CMI.getInstance().getPlayerManager().getUser(target);
		for (int i = 0; i < is.length; i++) {
		    // Null and air slots are skipped; items that do not fit in the inventory are dropped
		    // rather than lost.
		    if (is[i] != null && !CMIMaterial.isAir(is[i].getType()))
			user.getInventory().addItem(is[i], CMIPlayerInventory.CMIFullInventoryAction.Drop);
		}

	    }

	});

	// Colour renaming depends on the sender's permission, not the target's.
	if (PermissionsManager.CMIPerm.anvil_colors.hasPermission(sender))
	    gui.setColorRename(true);

	gui.open();

	return true;
    }
}
