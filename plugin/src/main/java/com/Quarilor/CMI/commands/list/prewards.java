/*
 * Runs the command that lists a player's playtime rewards and can claim one reward named by a
 * "-c:" argument. perform first parses the arguments and, if a claim was asked for, checks it,
 * pays it and queues the user for a database save. It then prints the repeating rewards and the
 * one-time rewards not yet taken, each with the time left. Reward rows that can be claimed get a
 * clickable button that re-runs this command with "-c:<reward>". The user's repeatable-reward map
 * and one-time set are read and changed by both the claim step and the listing.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.PlayTimeRewards.PTROneTime;
import com.Quarilor.CMI.Modules.PlayTimeRewards.PTRRepeat;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.CommandSender;

public class prewards implements Cmd {

	@Override
	@CAnnotation(alias = true, priority = 48, info = "&eCheck playtime rewards", 
			args = "(playerName)", tab = { "playername" }, explanation = {},
			consoleVar = { 1, 2 }, regVar = { 0, 1, 2 })
	public Boolean perform(final CMI plugin, final CommandSender sender, final String[] args) {

		String playerName = null;
		String claimReward = null;

		// The first argument is always taken as the player name, even if it starts with "-c:".
		// After that, only "-c:" arguments count, and the last one wins.
		for (String oneArg : args) {

			if (playerName == null) {
				playerName = oneArg;
				continue;
			}
			if (oneArg.startsWith("-c:")) {
				claimReward = oneArg.substring("-c:".length());
			}
		}

		CMIUser user = plugin.getUser(sender, playerName, this);
		if (user == null) {
			plugin.sendMessage(sender, LC.info_NoPlayer);
			return true;
		}

		HashMap<PTRRepeat, Long> uprw = user.getRepeatableRewards();
		Set<PTROneTime> upor = user.getOneTimeRewards();

		long ptPlayerTime = user.getTotalPlayTime(false);

		if (claimReward != null) {

			// Claiming stops here unless the sender's name matches the user's name or the sender
			// holds the "others" claim permission.
			if (!(user.getName().equals(sender.getName()) || PermissionsManager.CMIPerm.command_$1_others_$2.hasPermission(sender, true, "prewards", "claim")))
				return null;

			PTROneTime otr = plugin.getPlayTimeRewardManager().getOneTimeRewardByName(claimReward);
			PTRRepeat ptr = plugin.getPlayTimeRewardManager().getRepeatingRewardByName(claimReward);

			// If no reward matches the name or the user is offline, the claim is skipped and the
			// list is still shown. If both kinds match, the one-time reward is used.
			if ((otr != null || ptr != null) && user.isOnline()) {

				if (otr != null) {

					if (otr.isAutoClaim())
						return false;

					if (upor.contains(otr)) {
						return false;
					}

					// The player has not yet reached the playtime this reward requires.
					if (otr.getPayFor() > ptPlayerTime) {
						return false;
					}

					otr.performCommands(user.getPlayer());
					user.getOneTimeRewards().add(otr);
					plugin.getDbManager().addForPlayTimeRewardSave(user);
				} else if (ptr != null) {
					if (ptr.isAutoClaim())
						return false;

					Long lastRewardTime = uprw.get(ptr);
					// On the first claim of a repeating reward, the current playtime is stored as
					// the baseline and the command returns without paying or listing.
					if (lastRewardTime == null) {
						uprw.put(ptr, ptPlayerTime);
						return true;
					}

					long clock = 0L;
					// While the user is AFK and AFK time is excluded, clock is the wall-clock time
					// since the manager's stored AFK action, or else since the AFK manager's last
					// action.
					if (plugin.getPlayTimeRewardManager().isExcludeAfk() && user.isAfk()) {
						Long afkTime = plugin.getAfkManager().getLastAction(user);
						if (afkTime != null) {
							Long afkCheck = plugin.getPlayTimeRewardManager().getAfkAction(user);
							if (afkCheck != null) {
								clock = System.currentTimeMillis() - afkCheck;
							} else {
								clock = System.currentTimeMillis() - afkTime;
							}
							plugin.getPlayTimeRewardManager().updateAfkAction(user);
						} else if (user.isAfk()) {
							plugin.getAfkManager().updateUser(user);
						}
					}

					if (plugin.getPlayTimeRewardManager().isExcludeAfk() && user.isAfk()) {
						// The AFK span moves the baseline forward so idle time does not count, but
						// never past the current playtime.
						lastRewardTime = lastRewardTime + clock;

						if (lastRewardTime > ptPlayerTime) {
							lastRewardTime = ptPlayerTime;
						}

						uprw.put(ptr, lastRewardTime);
					}

					// Whole pay periods since the baseline, truncated by the cast. For example,
					// playtime 250, baseline 40 and payEvery 100 give 2.
					int claims = (int) ((ptPlayerTime - lastRewardTime) / ptr.getPayEvery().doubleValue());
					if (claims < 1)
						return false;
					long ptt = ptr.getPayEvery();
					// A non-stacking reward resets the baseline to now, so extra periods are
					// dropped. A stacking reward moves it forward one period (40 becomes 140), so
					// in the example one claim remains.
					if (!ptr.isStackRewards()) {
						user.getRepeatableRewards().put(ptr, ptPlayerTime);
					} else {
						if (lastRewardTime + ptt > ptPlayerTime) {
							ptt = ptPlayerTime;
						} else {
							ptt = lastRewardTime + ptt;
						}
						user.getRepeatableRewards().put(ptr, ptt);
					}
					plugin.getDbManager().addForPlayTimeRewardSave(user);
					ptr.performCommands(user.getPlayer());
				}
			}
		}

		// i numbers rows across both lists for the [place] placeholder.
		int i = 0;

		plugin.sendMessage(sender, LC.info_Spliter);

		long pta = user.getTotalPlayTime(false);

		// This repeats the AFK adjustment from the claim path, this time for the listing.
		long clock = 0L;
		if (plugin.getPlayTimeRewardManager().isExcludeAfk() && user.isAfk()) {
			Long afkTime = plugin.getAfkManager().getLastAction(user);
			if (afkTime != null) {
				Long afkCheck = plugin.getPlayTimeRewardManager().getAfkAction(user);
				if (afkCheck != null) {
					clock = System.currentTimeMillis() - afkCheck;
				} else {
					clock = System.currentTimeMillis() - afkTime;
				}
				plugin.getPlayTimeRewardManager().updateAfkAction(user);
			} else if (user.isAfk()) {
				plugin.getAfkManager().updateUser(user);
			}
		}

		for (HashMap.Entry<String, PTRRepeat> entry : plugin.getPlayTimeRewardManager().getRepeatableRewards().entrySet()) {

			Long userTime = user.getRepeatableRewards().get(entry.getValue());

			if (userTime == null) {
				user.getRepeatableRewards().put(entry.getValue(), ptPlayerTime);
				userTime = ptPlayerTime;
			}

			i++;
			RawMessage rm = new RawMessage();

			PTRRepeat rewObj = entry.getValue();

			Long lastRewardTime = uprw.get(rewObj);
			if (lastRewardTime == null) {
				uprw.put(rewObj, pta);
				continue;
			}

			if (plugin.getPlayTimeRewardManager().isExcludeAfk() && user.isAfk()) {
				lastRewardTime = lastRewardTime + clock;

				if (lastRewardTime > ptPlayerTime) {
					lastRewardTime = ptPlayerTime;
				}

				uprw.put(rewObj, lastRewardTime);
			}

			// The claim count is computed as in the claim step, but against the playtime read at
			// the start of the listing.
			int claims = (int) ((pta - lastRewardTime) / rewObj.getPayEvery().doubleValue());

			// Auto-claimed rewards and rewards with nothing claimable show the time until the next
			// period, measured from userTime.
			if (entry.getValue().isAutoClaim() || claims < 1) {
				rm.add(plugin.getIM(this, "list", "[place]", i, "[rewardName]", entry.getValue().getDisplayName(), "[time]",
						plugin.getTimeManager().to24hourShort(entry.getValue().getPayEvery() - (ptPlayerTime - userTime))), entry.getValue().getDescription());
			} else {

				long claimPlace = entry.getValue().getPayEvery();
				// This is the time until the next period after the counted ones. For example,
				// baseline 40, two claims of 100 and playtime 250 give 100 - (250 - 240) = 90.
				long left = claimPlace - (pta - (lastRewardTime + (claims * rewObj.getPayEvery())));

				if (entry.getValue().isStackRewards()) {
					rm.add(plugin.getIM(this, "list", "[place]", i, "[rewardName]", entry.getValue().getDisplayName(), "[time]",
							plugin.getTimeManager().to24hourShort(left)), entry.getValue().getDescription());
				} else {
					rm.add(plugin.getIM(this, "listNoStack", "[place]", i, "[rewardName]", entry.getValue().getDisplayName(), "[time]", plugin.getTimeManager().to24hourShort(left)),
							entry.getValue().getDescription());
				}
				// Stacking rewards with several claims show the count on the button. Otherwise a
				// claim count above zero gets a single claim button, and clicking it runs this
				// command with the map key.
				if (claims > 1 && entry.getValue().isStackRewards()) {
					rm.add(plugin.getIM(this, "claimAmount", "[amount]", claims), plugin.getIM(this, "claimHover"),
							plugin.getCommandManager().getLabel() + " " + this.getClass().getSimpleName() + " " + user.getName() + " -c:" + entry.getKey());
				} else {
					if (claims > 0) {
						rm.add(plugin.getIM(this, "claim"), plugin.getIM(this, "claimHover"),
								plugin.getCommandManager().getLabel() + " " + this.getClass().getSimpleName() + " " + user.getName() + " -c:" + entry.getKey());
					}
				}
			}
			rm.show(sender);
		}

		int j = 0;
		// One-time rewards are keyed by the playtime they require, and that key is compared with
		// the player's playtime.
		for (Map.Entry<Long, PTROneTime> entry : plugin.getPlayTimeRewardManager().getOneTimeRewards().entrySet()) {

			if (user.getOneTimeRewards().contains(entry.getValue()))
				continue;

			i++;
			RawMessage rm = new RawMessage();
			if (entry.getKey() - ptPlayerTime > 0) {
				rm.add(plugin.getIM(this, "list", "[place]", i, "[rewardName]", entry.getValue().getDisplayName(), "[time]",
						plugin.getTimeManager().to24hourShort(entry.getKey() - ptPlayerTime)), entry.getValue().getDescription());
				j++;
				// Only the upcoming rewards are counted. The row that pushes j past the limit
				// breaks out before it is shown, so with a limit of 3, three upcoming rewards
				// appear.
				if (j > plugin.getPlayTimeRewardManager().getOneTimeAmount())
					break;
			} else {
				// Reached rewards that are auto-claimed add nothing to the row. The claim link for
				// one-time rewards uses the reward's name, not the map key.
				if (!entry.getValue().isAutoClaim()) {
					rm.add(plugin.getIM(this, "listOneTime", "[place]", i, "[rewardName]", entry.getValue().getDisplayName(), "[time]",
							plugin.getTimeManager().to24hourShort(entry.getKey() - ptPlayerTime)), entry.getValue().getDescription());

					rm.add(plugin.getIM(this, "claim"), plugin.getIM(this, "claimHover"),
							plugin.getCommandManager().getLabel() + " " + this.getClass().getSimpleName() + " " + user.getName() + " -c:" + entry.getValue().getName());
				}
			}
			rm.show(sender);
		}
		plugin.sendMessage(sender, LC.info_Spliter);

		return true;
	}

	@Override
	public void getExtra(ConfigReader cfg) {
		// These are the default message templates, which getIM reads by key in perform with the
		// [place], [rewardName], [time] and [amount] placeholders.
		cfg.get("list", "&e[place]. &6[rewardName] &ereward in &6[time]");
		cfg.get("listNoStack", "&e[place]. &6[rewardName]");
		cfg.get("listOneTime", "&e[place]. &6[rewardName]");
		cfg.get("claim", " &2Claim!");
		cfg.get("claimAmount", " &2Claim(x[amount])!");
		cfg.get("claimHover", "&2Click to Claim reward!");
		cfg.get("inform", "!actionbar!&2You have unclaimed rewards waiting for you! /prewards");
	}

}
