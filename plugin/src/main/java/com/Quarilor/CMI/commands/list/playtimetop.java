/*
 * Shows the play-time leaderboard page by page, or a named player's rank, from data held by the
 * stats manager. A first argument that parses as an integer is a page number; anything else is
 * looked up as a user. If stats are still scanning the command stops. If they are not loaded, it
 * starts loading and, once loading completes, re-runs itself for a player sender who is still
 * online. Otherwise it prints ten entries per page, marks the sender's own entry, and adds
 * pagination controls.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMILeaderboard;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.PlayTime.CMIPlayTimeFormat;
import com.Quarilor.CMI.Modules.Statistics.StatsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class playtimetop implements Cmd {

    /**
     * Registers the message keys used below with their default texts.
     */
    @Override
    public void getExtra(ConfigReader r) {
	r.get("topLine", "{gcp}----- TopPlaytime {gcp}-----");
	r.get("scanning", "{gcp}Data is being scanned currently, please wait a minute and try again");
	r.get("loading", "{gcp}Data is not loaded yet. Scan process will start and you will get result after its finished");
	r.get("list", "{gcs}[number]{gcp}. {gcs}[playerDisplayName] {gcp}- {gcs}[time]");
	r.get("place", "{gcs}[playerDisplayName] {gcp}is in {gcs}[place] {gcp}place");
	r.get("ownLine", "{gcu}[number]{gcp}. {gcs}[playerDisplayName] {gcp}- {gcs}[time]");
    }

    @Override
    @CAnnotation(priority = 110, info = "Shows top list of player total play time", args = "[page]", tab = {}, explanation = {}, regVar = {
	0, 1 }, consoleVar = { 0, 1 }, others = false)
    public Boolean perform(CMI plugin, final CommandSender sender, String[] args) {

	StatsManager sm = plugin.getStatsManager();

	int page = 1;
	CMIUser targetUser = null;

	if (args.length > 0) {
	    try {
		page = Integer.parseInt(args[0]);
	    } catch (Exception e) {
		// A non-numeric argument is a player name, so the page stays at 1.
		targetUser = plugin.getPlayerManager().getUser(args[0]);
	    }
	}

	if (sm.isScanning()) {
	    CMILC.info(this, sender, "scanning");
	    return null;
	}
	if (!sm.isDataLoaded()) {
	    CMILC.info(this, sender, "loading");

	    // Copied into a final variable so the completion callback can capture it.
	    final String fUserName;
	    if (targetUser != null)
		fUserName = targetUser.getName();
	    else
		fUserName = null;

	    sm.loadStats().whenComplete((result, ex) -> {
		if (sender instanceof Player) {
		    // The player is looked up again by UUID because they may have gone offline before
		    // loading finished.
		    Player player = CMIUser.getOnlinePlayer(((Player) sender).getUniqueId());
		    if (player == null) {
			return;
		    }

		    // The re-run is handed to the plugin scheduler instead of running directly inside the
		    // load callback.
		    CMIScheduler.runTask(plugin, () -> {

			// Repeats the original request, including the player name when one was given.
			CMI.getInstance().performCommand(player, "cmi playtimetop" + (fUserName != null ? " " + fUserName : ""));

		    });
		} else {
		    sender.sendMessage("Stats loaded!");
		}
	    });
	    return true;
	}

	CMILeaderboard lb = plugin.getStatsManager().getLeaderboard();

	if (targetUser != null) {

	    Snd inv = new Snd().setSender(sender).setTarget(targetUser);
	    // A named player gets only their rank line, with no page listing.
	    int rank = lb.getRank(targetUser.getUniqueId());
	    CMILC.info(this, sender, "place", "[place]", rank, inv);
	    return true;
	}

	if (page < 1) {
	    page = 1;
	}

	// Ten records per page over the leaderboard's total record count.
	PageInfo pageInfo = new PageInfo(10, lb.getRecordCount(), page);

	List<Map.Entry<UUID, Long>> range = lb.getRange(pageInfo.getStart(), pageInfo.getEnd());

	Integer myNumber = 0;

	// The last two flags depend on whether the sender is a player, so console senders may get a
	// null user and no own-rank lines.
	CMIUser user = plugin.getUser(sender, null, this, (sender instanceof Player), true);

	CMILC.info(this, sender, "topLine");
	if (user != null) {
	    myNumber = lb.getRank(user.getUniqueId());

	    // The sender's own line is printed above the list when their rank is not beyond this
	    // page's start.
	    if (pageInfo.getStart() >= myNumber) {
		Snd snd = new Snd().setSender(sender).setTarget(user);
		CMILC.info(this, sender, "ownLine", "[number]", (myNumber), snd, "[time]", CMIPlayTimeFormat.formatPlaytimePlaceholder(user.getTotalPlayTime()));
	    }
	}

	int place = 0;
	for (Map.Entry<UUID, Long> one : range) {
	    // Incremented before the skip check, so displayed numbers stay aligned with leaderboard
	    // positions even when a user can't be resolved; with start 10, the third entry shows as
	    // 13.
	    place++;
	    CMIUser u = CMIUser.getUser(one.getKey());
	    if (u == null || u.getName(false) == null) {
		continue;
	    }

	    Snd snd = new Snd().setSender(sender).setTarget(u);

	    String time = CMIPlayTimeFormat.formatPlaytimePlaceholder(one.getValue());

	    // The sender's entry uses the ownLine format and their current total play time instead of
	    // the leaderboard value.
	    if (user != null && u.getName(false).equals(user.getName(false))) {
		CMILC.info(this, sender, "ownLine", "[number]", (pageInfo.getStart() + place), snd, "[time]", CMIPlayTimeFormat.formatPlaytimePlaceholder(u.getTotalPlayTime()));
		continue;
	    }

	    CMILC.info(this, sender, "list", "[number]", (pageInfo.getStart() + place), "[time]", time, snd);
	}

	// The sender's line is repeated below the list when their rank lies past this page's end.
	if (user != null && pageInfo.getEnd() + 1 < myNumber) {
	    Snd snd = new Snd().setSender(sender).setTarget(user);
	    CMILC.info(this, sender, "ownLine", "[number]", (myNumber), snd, "[time]", CMIPlayTimeFormat.formatPlaytimePlaceholder(user.getTotalPlayTime()));
	}

	pageInfo.autoPagination(sender, CommandsHandler.getLabel() + " " + getClass().getSimpleName());

	return true;
    }
}
