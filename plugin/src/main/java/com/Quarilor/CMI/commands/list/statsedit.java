/*
 * Changes one online player's statistic by adding to it, taking from it or setting it. Arguments
 * are sorted by their content, not their position. After checking them, the command reads the old
 * value and applies the change through the stats manager. It then refreshes the user's stats and,
 * unless silenced, reports the old and new values.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import com.Quarilor.CMI.Modules.Statistics.StatsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class statsedit implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("cantSet", "&cCan't set this type of statistics");
	c.get("reqSubType", "&cThis statistic requires defined &6[type] &csubtype");
	c.get("set", "&eChanged from &6[old] &eto &6[new] &evalue for &6[statistic] &e(&6[extra]&e)");
    }

    private static enum Action {
	Set,
	Add,
	Take;
    }

    @Override
    @CAnnotation(priority = 257, info = "&eEdit players statistics", args = "(playerName) [add/take/set] [statistic] (subType) [amount] (-s)", tab = { "playername", "add%%take%%set", "statstype", "statssubtype" },
	explanation = {}, regVar = { 3, 4, 5, 6 }, consoleVar = { 3, 4, 5, 6 })
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	// Add is used when no action word appears among the arguments.
	Action action = Action.Add;

	Long value = null;
	String name = null;
	StatsManager.CMIStatistic stat = null;

	String subType = "none";
	int silent = 0;
	for (String one : args) {
	    if (one.equalsIgnoreCase("-s")) {
		silent = 1;
		continue;
	    }
	    switch (one.toLowerCase()) {
	    case "set":
		action = Action.Set;
		continue;
	    case "add":
		action = Action.Add;
		continue;
	    case "take":
		action = Action.Take;
		continue;
	    }

	    // Any token that parses as a long becomes the amount, and a later number replaces an
	    // earlier one, so "5 10" uses 10.
	    try {
		value = Long.parseLong(one);
		continue;
	    } catch (Exception e) {
	    }

	    if (stat == null) {
		stat = plugin.getStatsManager().getStatisticByName(one);
		if (stat != null)
		    continue;
	    }

	    // The first leftover token after the statistic becomes the subtype; every other leftover
	    // token is taken as the player name, with the last one winning.
	    if (stat != null && subType.equals("none")) {
		subType = one;
	    } else
		name = one;
	}

	if (stat == null || value == null)
	    return false;

	// A subtype is demanded only when the statistic declares one and has a Bukkit statistic behind
	// it.
	if (!stat.getSubType().equals(StatsManager.CMIType.None) && stat.getBukkitStat() != null && subType.equals("none")) {
	    plugin.info(this, sender, "reqSubType", "[type]", stat.getSubType().toString());
	    return true;
	}

	Player player = plugin.getTarget(sender, name, this);
	if (player == null)
	    return true;

	if (!player.isOnline()) {
	    plugin.sendMessage(sender, LC.info_NotOnline);
	    return true;
	}

	CMIUser user = plugin.getPlayerManager().getUser(player);

	Long prevVal = user.getStats().getStat(stat, subType);

	player = user.getPlayer();

	boolean done = false;

	// Time statistics are changed in ticks
	if (stat.getType() == StatsManager.svt.Time) {
	    // Example: a stored 6000 becomes 120, and an amount of 3 becomes 60.
	    prevVal = prevVal / 50;
	    value = value * 20L;
	}

	switch (action) {
	case Add:
	    // Both longs are truncated to int before the sum is passed on.
	    int to = prevVal.intValue() + value.intValue();
	    done = plugin.getStatsManager().changeTo(player, stat, subType, to);
	    break;
	case Set:
	    done = plugin.getStatsManager().changeTo(player, stat, subType, value.intValue());
	    break;
	case Take:
	    to = prevVal.intValue() - value.intValue();
	    // Taking more than the current value clamps to zero, so 5 take 8 sets 0.
	    if (to < 0)
		to = 0;
	    done = plugin.getStatsManager().changeTo(player, stat, subType, to);
	    break;
	}

	// The cached stats are refreshed here so that the following read returns the changed value.
	user.getTotalPlayTime(true);
	user.recheckStats();

	Long newVal = user.getStats().getStat(stat, subType);

	if (stat.getType() == StatsManager.svt.Time) {
	    newVal = newVal / 1000L;
	    // A prevVal of 120 from the earlier division is shown as 6.
	    prevVal = prevVal / 20L;
	}

	if (silent == 0)
	    if (!done) {
		plugin.info(this, sender, "cantSet");
	    } else {
		plugin.info(this, sender, "set", "[old]", prevVal, "[new]", newVal, "[statistic]", plugin.getIM("stats", "Statistics." + stat.toString()), "[extra]", subType.equals("none") ? "" : subType);
	    }

	return true;
    }

}
