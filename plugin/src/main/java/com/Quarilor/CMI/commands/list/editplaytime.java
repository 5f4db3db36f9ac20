/*
 * Changes a player's playtime by adding, taking or setting an amount given as a time string.
 * Arguments are parsed in any order: "-s" silences output, a keyword picks the action, a value
 * that parses as a time range is the amount, and anything else is the player name. Depending on a
 * config flag, the new tick count goes either to the play statistic through the stats manager or
 * to the player's ticks lived, and the old and new totals are then reported in seconds.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Statistics.StatsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Time.timeModifier;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class editplaytime implements Cmd {

	@Override
	public void getExtra(ConfigReader config) {
    	config.get("cantSet", "{gcw}Failed to change playtime");
    	config.get("set", "{gcp}Changed from {gcs}[old] {gcp}to {gcs}[new]");    	
	}
	
	/**
	 * Which change is applied to the current playtime.
	 */
	private enum Action {
		Set,
		Add,
		Take
	}
	
	@Override
	@CAnnotation(info = "Edit players playtime", args = "(playerName) [add/take/set] [amount] (-s)", tab = {"playername","add%%take%%set"}, regVar = {3,4}, consoleVar = {3,4}, others = true)
	public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

		// Add is used when no action keyword is given.
		Action action = Action.Add;
		Long amount = null;
		String playerName = null;
		
		int silent = 0;
		
		for (String one : args) {

			if (one.equalsIgnoreCase("-s")) {
				silent = 1;
				continue;
			}

			switch (one.toLowerCase()) {
			case "add":
				action = Action.Add;
				continue;
			case "take":
				action = Action.Take;
				continue;
			case "set":
				action = Action.Set;
				continue;
			}			
			
			try {
				// If several arguments parse as times, the last one wins; any other argument
				// overwrites playerName.
				amount = timeModifier.getTimeRangeFromString(one);
				if (amount != null)
					continue;
			} catch (Exception e) {
			}

			playerName = one;
		}
		
		if (amount == null) {
			LC.info_UseInteger.sendMessage(sender);
			// Null is returned when no amount was parsed.
			return null;
		}
		
		Player player = plugin.getTarget(sender, playerName, this);
		
		if (player == null) return null;
		
		CMIUser u = plugin.getPlayerManager().getUser(player);
		
		// Playtime in milliseconds becomes ticks at 50 ms per tick, so 60000 ms gives 1200.
		Long oldL = u.getTotalPlayTime(true) / 50;
		
		// The amount is treated as seconds, 20 ticks each, so 90 becomes 1800 ticks.
		Long newL = amount * 20;
		
		boolean result = false;
		
		switch (action) {
		case Add:
			newL = oldL + newL;
			
			if (CMI.getInstance().getConfigManager().PlayTimeFromStats) {
				result = plugin.getStatsManager().changeTo(player, StatsManager.CMIStatistic.PLAY_ONE_TICK, "none", newL);
				break;
			}
			
			// The ticks-lived value is kept at 20 or more and, for Add, at most Integer.MAX_VALUE,
			// because setTicksLived takes an int.
			if (newL < 20L)
				newL = 20L;
			if (newL > Integer.MAX_VALUE)
				newL = (long) Integer.MAX_VALUE;
			
			player.setTicksLived(newL.intValue());
			plugin.save(player);
			result = true;
			break;
		case Take:
			newL = oldL - newL;
			
			if (CMI.getInstance().getConfigManager().PlayTimeFromStats) {
				// When playtime comes from stats, Take never stores a negative value.
				result = plugin.getStatsManager().changeTo(player, StatsManager.CMIStatistic.PLAY_ONE_TICK, "none", newL < 0 ? 0 : newL);
				break;
			}
			
			if (newL < 20L)
				newL = 20L;
			
			player.setTicksLived(newL.intValue());
			plugin.save(player);
			result = true;
			break;
		case Set:
			if (CMI.getInstance().getConfigManager().PlayTimeFromStats) {
				result = plugin.getStatsManager().changeTo(player, StatsManager.CMIStatistic.PLAY_ONE_TICK, "none", newL);
				break;
			}
			
			if (newL < 20L)
				newL = 20L;
			player.setTicksLived(newL.intValue());
			plugin.save(player);
			result = true;
			break;
		}

		// Refreshes the stored total so the read below sees the change.
		u.getTotalPlayTime(true);
		
		// Both values end up in seconds: the new total goes from milliseconds, the old one from
		// ticks (1200 ticks gives 60).
		newL = u.getTotalPlayTime() / 1000;
		oldL = oldL / 20;
		
		if (silent == 0) {			
			if (!result)
				CMILC.info(this, sender, "cantSet");
			else
				CMILC.info(this, sender, "set", "[old]", oldL, "[new]", newL);
		}
		return true;
	}
}
