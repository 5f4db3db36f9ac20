/*
 * Reloads configuration. A first argument of tablist, holograms or dialogs reloads just that
 * module and returns. Any other argument, or none, reloads the whole configuration through the
 * config manager, which is given the sender.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.command.CommandSender;

public class reload implements Cmd {

	@Override
	public void getExtra(ConfigReader cfg) {
		cfg.get("feedback", "{gcp}CMI Configs and locale files reloaded! Took {gcs}[ms]ms");
		cfg.get("failedConfig", "{gcw}Failed to load config file! Check spelling!");
		cfg.get("failedLocale", "{gcw}Failed to load locale file! Check spelling!");
	}

	@Override
	@CAnnotation(info = "Reloads plugins config and locale files", regVar = { 0, 1 }, multiTab = "dialogs,holograms,tablist", consoleVar = { 0, 1, 2 }, others = false, alias = false)
	public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
		if (args.length > 0) {
			String option = args[0];
			// The match is exact and case-sensitive, so "Tablist" or an unknown word falls through
			// to the full reload.
			switch (option) {
				case "tablist":
					plugin.getTabListManager().loadConfig();
					return true;
				case "holograms":
					plugin.getHologramManager().reload();
					return true;
				case "dialogs":
					plugin.getDialogManager().load();
					return true;
			}
		}

		plugin.getConfigManager().reload(sender);
		return true;
	}
}
