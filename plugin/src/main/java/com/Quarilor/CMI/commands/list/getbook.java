/*
 * Gives a player a written book built from a named custom text, or, with no arguments, shows the
 * sender a clickable list of the custom texts they may use. The text must exist, pass its optional
 * per-text permission, and the target must resolve and be online before the book is created and
 * added to the target's inventory.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.CustomText.CText;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;

import java.util.Map;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class getbook implements Cmd {

	@Override
	public void getExtra(ConfigReader cfg) {
		cfg.get("list", "{gcp}Books: {gcs}");
		cfg.get("check", "{gcp}Check: {gcs}[text]");
		cfg.get("title", "{gcn}[title]");
	}

	@Override
	@CAnnotation(info = "Get book", args = "[cTextName] (playerName)", tab = { "ctext",
			"playerName" }, regVar = -66, consoleVar = { 2, 3 }, others = true)
	public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

		// The first argument names the text; each later one overwrites player, so the last
		// argument wins.
		String textName = null;
		String player = null;
		for (String one : args) {
			if (textName == null) {
				textName = one;
			} else {
				player = one;
			}
		}

		// Each list entry shows a hover hint and, when clicked, reruns this command with that
		// text's name.
		if (textName == null) {
			RawMessage rm = new RawMessage();
			rm.addText(CMILC.getIM(this, "list"));
			for (Map.Entry<String, CText> one : plugin.getCTextManager().getAll().entrySet()) {

				// Texts flagged as requiring permission need the permission keyed by the text's
				// own name.
				if (one.getValue().isRequirePermission() && !PermissionsManager.CMIPerm.command_ctext_$1
						.hasPermission(sender, one.getValue().getName()))
					continue;
				rm.addText(CMIChatColor.GOLD + one.getValue().getName() + " ")
						.addHover(CMILC.getIM(this, "check", "[text]", one.getValue().getName()))
						.addCommand(CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + " " + one.getValue().getName());
			}
			rm.show(sender);
			return true;
		}

		CText text = plugin.getCTextManager().getCText(textName);

		if (text == null) {
			CMILC.info("editctext", sender, "noText", "[name]", textName);
			return null;
		}

		if (text.isRequirePermission() && !PermissionsManager.CMIPerm.command_ctext_$1.hasPermission(sender, text.getName())) {
			LC.info_NoPermission.sendMessage(sender);
			return null;
		}

		Player target = plugin.getTarget(sender, player, this);
		if (target == null)
			return null;

		if (!target.isOnline()) {
			LC.info_NotOnline.sendMessage(sender);
			return null;
		}

		// The book is rendered for the target, not the sender, and goes into the inventory of the
		// target's user from the player manager.
		ItemStack kite = text.convertToBook(target);
		plugin.getPlayerManager().getUser(target).getInventory().addItem(kite);

		return true;
	}
}
