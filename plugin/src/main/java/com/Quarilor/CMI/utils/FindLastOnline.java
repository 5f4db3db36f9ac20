/*
 * Scans a LastOnline request's offline-player array in batches of 150, collecting offline players
 * whose last play time falls within a range of minutes, then sorts them by elapsed time and prints
 * a paged list. find schedules a delayed task that handles one batch, advances the shared progress
 * counter, reports progress and reschedules itself until the array is exhausted; it then calls
 * sortByComparator and printInfo.
 */
package com.Quarilor.CMI.utils;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.LastOnline;
import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public class FindLastOnline {

    private CMI plugin;
    public HashMap<String, LastOnline> map = new HashMap<String, LastOnline>();

    public HashMap<String, LastOnline> getMap() {
	return map;
    }

    public FindLastOnline(CMI plugin) {
	this.plugin = plugin;
    }

    public void find(final LastOnline lastOnline) {
	lastOnline.setId(Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
	    @Override
	    public void run() {

		Bukkit.getScheduler().cancelTask(lastOnline.getId());
		long now = System.currentTimeMillis();

		// Range is in minutes; a range of 30 puts the cutoff 1,800,000 ms before now.
		long last = now - lastOnline.getRange() * 60000L;

		long diff = 0;

		// Each pass covers up to 150 indices from the saved position; with 320 players and a start
		// of 300, only 300 to 319 pass the length check below.
		for (int i = lastOnline.getlastChecked(); i < lastOnline.getlastChecked() + 150; ++i) {
		    if (i < lastOnline.getOfflinePlayers().length) {
			OfflinePlayer of = lastOnline.getOfflinePlayers()[i];
			if (!of.isOnline()) {
			    Long time = of.getLastPlayed();
			    if (last <= time) {
				// Milliseconds since last play, later used as the sort key.
				diff = now - time;
				lastOnline.addPlayerToList(of.getName(), diff);
			    }
			}
		    }
		}

		lastOnline.setLastChecked(lastOnline.getlastChecked() + 150);
		// Clamps the counter to the array length (300 + 150 = 450 becomes 320) so progress output
		// and the termination check stay exact.
		if (lastOnline.getlastChecked() > lastOnline.getOfflinePlayers().length)
		    lastOnline.setLastChecked(lastOnline.getOfflinePlayers().length);

		plugin.getActionBar().send(lastOnline.getSender(), plugin.getLM().getMessage("command.lastonline.info.searching", "[checked]", lastOnline.getlastChecked(), "[total]", lastOnline.getOfflinePlayers().length, "[found]", lastOnline.getPlayerToList().size()));

		if (lastOnline.getlastChecked() < lastOnline.getOfflinePlayers().length) {
		    // Each further batch runs as a new task 10 ticks later rather than looping in place.
		    find(lastOnline);
		} else {
		    HashMap<String, Long> sorted = sortByComparator(lastOnline.getPlayerToList());
		    lastOnline.setPlayerToList(sorted);
		    printInfo(lastOnline, 1);
		}
	    }
	}, 10));
    }

    public void printInfo(LastOnline lastOnline, int page) {
	HashMap<String, Long> playerToList = lastOnline.getPlayerToList();
	// Ten entries per page.
	PageInfo pi = new PageInfo(10, playerToList.size(), page);

	plugin.sendMessage(lastOnline.getSender(), LC.info_Spliter);

	for (Entry<String, Long> entry : playerToList.entrySet()) {
	    // Walks every entry; PageInfo admits only those on the requested page, relying on the
	    // map's sorted insertion order.
	    if (!pi.isEntryOk())
		continue;
	    RawMessage rm = new RawMessage();
	    rm.add(plugin.getLM().getMessage("command.lastonline.info.List",
		"[place]", pi.getPositionForOutput(),
		"[name]", entry.getKey(),
		"[time]", plugin.getTimeManager().to24hourShort(entry.getValue())),
		plugin.getMsg(LC.info_ClickToPaste), null, entry.getKey());
	    rm.show(lastOnline.getSender());
	}

	plugin.ShowPagination(lastOnline.getSender(), pi, "/cmi lastonline list");
    }

    public HashMap<String, Long> sortByComparator(Map<String, Long> unsortMap) {
	List<Entry<String, Long>> list = new LinkedList<Entry<String, Long>>(unsortMap.entrySet());

	Collections.sort(list, new Comparator<Entry<String, Long>>() {
	    public int compare(Entry<String, Long> o1, Entry<String, Long> o2) {
		return o1.getValue().compareTo(o2.getValue());
	    }

	});
	// LinkedHashMap keeps the ascending order, most recent first.
	HashMap<String, Long> sortedMap = new LinkedHashMap<String, Long>();
	for (Entry<String, Long> entry : list) {
	    sortedMap.put(entry.getKey(), entry.getValue());
	}

	return sortedMap;
    }
}
