/*
 * Creates, updates and schedules Bukkit boss bars for a user from their BossBarInfo entries, and
 * does nothing on server versions below 1.9 R1. Show builds a new bar or refreshes an existing one
 * and moves its progress by an optional step. It then schedules itself again for auto-updating
 * bars and schedules a hide task for bars with a keep-for time. Both public methods are
 * synchronized on the manager.
 */
package com.Quarilor.CMI.Modules.BossBar;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.events.CMIBossBarHideEvent;
import com.Quarilor.CMI.utils.VersionChecker;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

public class BossBarManager {
    CMI plugin;

    public BossBarManager(CMI plugin) {
	this.plugin = plugin;
    }

    public synchronized void updateBossBars(CMIUser cu) {
	if (plugin.getVersionCheckManager().getVersion().isLower(VersionChecker.Version.v1_9_R1)) {
	    return;
	}
	if (cu == null) {
	    return;
	}
	// Iterates over a copy of the user's bar map, so changes to the map during the loop do not
	// affect it.
	for (Map.Entry<String, BossBarInfo> bar : new HashMap<String, BossBarInfo>(cu.getBossBarInfo()).entrySet()) {
	    Show(bar.getValue());
	}
    }

    public synchronized void Show(final BossBarInfo barInfo) {

	if (plugin.getVersionCheckManager().getVersion().isLower(VersionChecker.Version.v1_9_R1)) {
	    return;
	}

	CMIUser user = barInfo.getUser();

	if (user == null || !user.isOnline())
	    return;

	BossBar bossBar = barInfo.getBar();
	boolean create = true;

	String titleOfBar = barInfo.getTitleOfBar();

	if (bossBar == null) {

	    BarColor color = barInfo.getColor();
	    if (color == null) {
		// Without an explicit color, the color follows how many bars the user has: for example,
		// two bars gives RED, and zero or seven or more gives BLUE.
		switch (user.getBossBarInfo().size()) {
		case 1:
		    color = BarColor.GREEN;
		    break;
		case 2:
		    color = BarColor.RED;
		    break;
		case 3:
		    color = BarColor.WHITE;
		    break;
		case 4:
		    color = BarColor.YELLOW;
		    break;
		case 5:
		    color = BarColor.PINK;
		    break;
		case 6:
		    color = BarColor.PURPLE;
		    break;
		default:
		    color = BarColor.BLUE;
		    break;
		}
	    }
	    // Defaults to the 10-segment style; the player is attached to the new bar further down.
	    bossBar = Bukkit.createBossBar(titleOfBar, color, barInfo.getStyle() != null ? barInfo.getStyle() : BarStyle.SEGMENTED_10, new BarFlag[0]);
	} else {
	    create = false;
	    bossBar.setTitle(titleOfBar);
	    if (barInfo.getStyle() != null)
		bossBar.setStyle(barInfo.getStyle());

	    if (barInfo.getColor() != null)
		bossBar.setColor(barInfo.getColor());
	}

	Double perc = barInfo.getPercentage();
	if (perc == null)
	    perc = 1D;

	// With a step set, progress moves from the stored value by the step on each call, so 0.5 with
	// step -0.1 becomes 0.4. Reaching 0 while falling, or 1 while rising, stops auto updates, runs
	// the bar's commands and returns without touching the bar. With no stored value, rising starts
	// at 0 and falling at 1 before the step is added.
	if (barInfo.getAdjustPerc() != null) {

	    Double curPer = barInfo.getPercentage();

	    if (curPer != null && curPer <= 0 && barInfo.getAdjustPerc() < 0D) {
		barInfo.cancelAutoScheduler();
		if (barInfo.getCommands() != null) {
		    plugin.getSpecializedCommandManager().processCmds(barInfo.getCommands(user.getPlayer()), user.getPlayer());
		}
		return;
	    }

	    if (curPer != null && curPer >= 1 && barInfo.getAdjustPerc() > 0D) {
		barInfo.cancelAutoScheduler();
		if (barInfo.getCommands() != null) {
		    plugin.getSpecializedCommandManager().processCmds(barInfo.getCommands(user.getPlayer()), user.getPlayer());
		}
		return;
	    }

	    if (curPer == null) {
		if (barInfo.getAdjustPerc() > 0D) {
		    curPer = 0D;
		} else
		    curPer = 1D;
	    }

	    barInfo.setPercentage(curPer + barInfo.getAdjustPerc());
	} else {
	    barInfo.setPercentage(perc);
	}

	try {
	    bossBar.setProgress(barInfo.getPercentage());
	    bossBar.setTitle(barInfo.getTitleOfBar());
	    // Only a newly created bar gets the player added and is made visible; an existing bar
	    // keeps its viewers.
	    if (create) {
		Player p = user.getPlayer();
		if (p == null)
		    return;
		bossBar.addPlayer(p);
		bossBar.setVisible(true);
	    }
	} catch (NoSuchMethodError e) {
	    e.printStackTrace();
	}

	barInfo.setBar(bossBar);

	// Both timers are cancelled before rescheduling, so each call replaces any pending refresh or
	// hide.
	barInfo.cancelHideScheduler();
	barInfo.cancelAutoScheduler();

	if (barInfo.getAuto() != null && barInfo.getAuto() > 0) {
	    barInfo.setAutoId(Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
		@Override
		public void run() {
		    Show(barInfo);
		}
	    }, barInfo.getAuto()));
	}

	// After keepFor ticks a cancellable CMIBossBarHideEvent fires; unless it is cancelled, the bar
	// is hidden and the info removed.
	if (barInfo.getKeepFor() > 0) {
	    barInfo.setId(Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {

		@Override
		public void run() {
		    CMIBossBarHideEvent bEvent = new CMIBossBarHideEvent(barInfo);
		    Bukkit.getServer().getPluginManager().callEvent(bEvent);
		    if (!bEvent.isCancelled()) {
			barInfo.getBar().setVisible(false);
			barInfo.remove();
		    }
		}

	    }, barInfo.getKeepFor()));
	}
	return;
    }
}
