/*
 * Starts, pages through or cancels a search, per sender, of offline players seen within a time
 * range. Each sender has at most one LastOnline entry in the map from getFindLastOnline(), keyed
 * by sender name. A new search cancels the old entry's scheduled task before replacing it. The
 * "list" form only reads the stored entry through printInfo.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.LastOnline;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public class lastonline implements Cmd {
    @Override
    public void getExtra(ConfigReader cfg) {
	cfg.get("searching", "&eSearching &6[checked]&e/&6[total] &e(&6[found]&e)");
	cfg.get("List", " &6[place]&e. &2[name] &e-> &6[time].");
    }

    @Override
    @CAnnotation(
	priority = 230,
	info = "&eShow played players from last x minutes",
	args = "[timeRange/list/stop] [page]",
	tab = "list%%",
	explanation = {},
	regVar = { 1, 2 },
	consoleVar = {
	    1,
	    2
	},
	alias = true
	)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	// Stop cancels the task by its id but leaves the entry in the map, so a later "list" still
	// passes the containsKey check below.
	if (args[0].equalsIgnoreCase("stop")) {
	    if (plugin.getFindLastOnline().getMap().containsKey(sender.getName()))
		Bukkit.getScheduler().cancelTask(plugin.getFindLastOnline().getMap().get(sender.getName()).getId());
	    return true;
	}

	if (args.length == 2) {
	    if (!args[0].equalsIgnoreCase("list")) {
		plugin.getCommandManager().sendUsage(sender, this.getClass().getSimpleName());
		return true;
	    }

	    int t = 1;
	    try {
		t = Integer.parseInt(args[1]);
	    } catch (NumberFormatException e) {
		plugin.sendMessage(sender, LC.info_UseInteger);
		return true;
	    }
	    if (!plugin.getFindLastOnline().getMap().containsKey(sender.getName())) {
		plugin.getCommandManager().sendUsage(sender, this.getClass().getSimpleName());
		return true;
	    }

	    // Paging needs an earlier search by this sender, and pages below 1 are raised to 1, so
	    // "list 0" shows page 1.
	    if (t < 1)
		t = 1;
	    LastOnline lo = plugin.getFindLastOnline().getMap().get(sender.getName());
	    plugin.getFindLastOnline().printInfo(lo, t);

	    return true;
	}
	Long time = (long) -1;
	try {
	    time = Long.parseLong(args[0]);
	} catch (NumberFormatException e) {
	    plugin.sendMessage(sender, LC.info_UseInteger);
	    return true;
	}

	// A zero or negative range becomes 1; for example "-5" searches a range of 1.
	if (time < 1)
	    time = 1l;

	OfflinePlayer[] ops = Bukkit.getOfflinePlayers();

	if (plugin.getFindLastOnline().getMap().containsKey(sender.getName())) {
	    Bukkit.getScheduler().cancelTask(plugin.getFindLastOnline().getMap().get(sender.getName()).getId());
	}

	// The entry is stored before find starts, so a stop or list by this sender during the search
	// reaches this LastOnline.
	LastOnline lo = new LastOnline();
	lo.setOfflinePlayers(ops);
	lo.setSender(sender);
	lo.setRange(time);

	plugin.getFindLastOnline().getMap().put(sender.getName(), lo);
	plugin.getFindLastOnline().find(lo);

	return true;
    }

}
