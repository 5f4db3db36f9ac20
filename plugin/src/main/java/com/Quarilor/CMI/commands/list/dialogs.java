/*
 * Opens a named custom dialog for a target player, filling in variables passed as name:value
 * arguments. It only runs on Paper servers at or above the required version.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Dialogs.CMICustomDialog;
import com.Quarilor.CMI.Modules.Dialogs.CMIDialog;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.HashMap;
import java.util.Map;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class dialogs implements Cmd {

	@Override
	public void getExtra(ConfigReader cfg) {
		cfg.get("notFound", "{gcw}Dialog by this name was not found");
	}

	@Override
	@CAnnotation(info = "Shows specified dialog", args = "[dialogName] (playerName) ([variableName]:value) (-s)", multiTab = "[dialogname] [playername] -s", regVar = -100, consoleVar = -100, paccess = true, others = true)
	public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
		if (!Version.isCurrentEqualOrHigher(Version.v1_21_R4) || !Version.isPaperBranch()) {
			LC.info_versionNotSupported.sendMessage(sender);
			return null;
		}

		String dialogName = null;
		String target = null;
		boolean silent = false;
		Map<String, String> variables = new HashMap<>();

		for (String one : args) {
			if (one.equalsIgnoreCase("-s")) {
				silent = true;
				continue;
			}

			// Splits at the first colon only and wraps the name in brackets when they are missing.
			// So rank:gold stores [rank] as gold, and url:a:b stores [url] as a:b.
			if (one.contains(":")) {
				String[] parts = one.split(":", 2);
				if (parts.length == 2) {
					String varName = parts[0];
					if (!varName.startsWith("[")) {
						varName = "[" + varName;
					}
					if (!varName.endsWith("]")) {
						varName = varName + "]";
					}
					String varValue = parts[1];
					variables.put(varName, varValue);
				}
				continue;
			}

			// The first plain argument names the dialog, and any later one is the target, with the
			// last one winning.
			if (dialogName == null) {
				dialogName = one;
				continue;
			}

			target = one;
		}

		Player player = plugin.getTarget(sender, target, this);
		if (player == null) {
			return null;
		}

		if (dialogName == null)
			return null;

		CMICustomDialog dialog = CMIDialog.getCustomDialog(player, dialogName);
		// The dialog's condition is checked only when the sender opens it for themselves. A
		// missing dialog and a failed condition both produce the same not-found message, unless
		// silenced.
		if (dialog == null || sender.equals(player) && !dialog.getCondition().isConditionValid(player, dialog)) {
			if (!silent) {
				CMILC.info(this, sender, "notFound");
			}
			return null;
		}

		dialog.setVariables(variables);
		dialog.show(player);
		return true;
	}

}
