/*
 * Looks up a player's earlier names from the name in the first argument and prints each with the
 * time it was recorded, or a label for the original name. The lookup and all output run on an
 * asynchronous Bukkit task, so perform returns true before any message is sent.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.utils.DateFormat;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public class whowas implements Cmd {

    @Override
    public void getExtra(ConfigReader config) {
	// Default templates; perform fills [place], [name] and [date].
	config.get("list", " &e[place]. &6[name] - &e[date]");
	config.get("original", "&eOriginal name");
    }

    @CAnnotation(priority = 191, info = "&eShows players previous names", args = "[playerName]", tab = "playername", explanation = {}, regVar = 1, consoleVar = 1, alias = true)
    @Override
    public Boolean perform(final CMI plugin, final CommandSender sender, final String[] args) {

	Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
	    @Override
	    public void run() {

		OfflinePlayer p = Bukkit.getOfflinePlayer(args[0]);
		HashMap<String, Long> data = plugin.getNamesChecker().getWithTime(p);
		int i = 0;
		// An empty history is reported as an unknown player.
		if (data.isEmpty()) {
		    sender.sendMessage(plugin.getLM().getMessage("info.NoPlayer"));
		    return;
		}
		plugin.sendMessage(sender, LC.info_Spliter);
		// HashMap iteration order is unspecified, so places need not follow time order.
		for (Map.Entry<String, Long> x : data.entrySet()) {
		    i++;
		    // Places count from 1; a time of zero or below prints the "original" text instead of a
		    // date.
		    plugin.info(whowas.this, sender, "list", "[place]", i, "[name]", x.getKey(), "[date]", x.getValue() > 0 ? DateFormat.MiliToDate(x.getValue()) : plugin.getIM(whowas.this, "original"));
		}
		plugin.sendMessage(sender, LC.info_Spliter);

	    }
	});
	return true;
    }

}
