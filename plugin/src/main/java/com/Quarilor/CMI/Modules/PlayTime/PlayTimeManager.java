package com.Quarilor.CMI.Modules.PlayTime;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.Statistic;
import org.bukkit.entity.Player;

/**
 * Keeps users' play time: a user without any recorded play time takes over what the server
 * counted for the player before; online players' play time by day and hour is counted every
 * minute. Days are numbers of the form yyyyMMdd.
 */
public class PlayTimeManager {

    /**
     * Spans of play time the detailed view shows, with the button each gets there. A range's
     * start day is the first day it covers (week, month and year: the day before the first).
     */
    public enum PlaytimeRange {
	thishour(CMIMaterial.WHITE_WOOL, 10, false),
	hourback(CMIMaterial.LIGHT_GRAY_WOOL, 11, false),
	today(CMIMaterial.LIME_WOOL, 13, true),
	yesterday(CMIMaterial.GREEN_WOOL, 14, true),
	thisweek(CMIMaterial.YELLOW_WOOL, 15, true),
	week(CMIMaterial.ORANGE_WOOL, 16, true),
	thismonth(CMIMaterial.LIGHT_BLUE_WOOL, 28, true),
	month(CMIMaterial.BLUE_WOOL, 29, true),
	thisyear(CMIMaterial.PINK_WOOL, 31, false),
	year(CMIMaterial.MAGENTA_WOOL, 32, false),
	total(CMIMaterial.PURPLE_WOOL, 34, false);

	private final CMIMaterial color;
	private final int slot;
	private final boolean detailed;

	PlaytimeRange(CMIMaterial color, int slot, boolean detailed) {
	    this.color = color;
	    this.slot = slot;
	    this.detailed = detailed;
	}

	public static PlaytimeRange getByName(String name) {
	    for (PlaytimeRange one : values()) {
		if (one.name().equalsIgnoreCase(name))
		    return one;
	    }
	    return null;
	}

	public CMIMaterial getColor() {
	    return color;
	}

	public int getSlot() {
	    return slot;
	}

	/** Whether the range opens a grid of its days or hours. */
	public boolean isDetailed() {
	    return detailed;
	}

	/**
	 * The range's start day: today (hours, today), yesterday, Monday of this week, the first of
	 * this month, the first of January, or for week, month and year the day 7, 30 or 365 days
	 * back (which the range itself no longer covers); 0 for total.
	 */
	public Integer getStartTime() {
	    LocalDate now = LocalDate.now();
	    switch (this) {
	    case yesterday:
		return toDate(now.minusDays(1));
	    case thisweek:
		return toDate(now.with(DayOfWeek.MONDAY));
	    case week:
		return toDate(now.minusDays(7));
	    case thismonth:
		return toDate(now.withDayOfMonth(1));
	    case month:
		return toDate(now.minusDays(30));
	    case thisyear:
		return toDate(now.withDayOfYear(1));
	    case year:
		return toDate(now.minusDays(365));
	    case total:
		return 0;
	    default:
		return toDate(now);
	    }
	}

	/** Whether the start day itself is part of the range. */
	boolean isStartIncluded() {
	    return this != week && this != month && this != year;
	}
    }

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd");

    private final CMI plugin;

    public PlayTimeManager(CMI plugin) {
	this.plugin = plugin;
	CMIScheduler.scheduleSyncRepeatingTask(plugin, this::updateOnline, 1200L, 1200L);
    }

    /** The day as a number yyyyMMdd. */
    static int toDate(LocalDate day) {
	return Integer.parseInt(day.format(DATE));
    }

    /**
     * The day that many days back (negative: ahead) from today, as a number yyyyMMdd.
     */
    public Integer getDaysBackDate(int days) {
	return toDate(LocalDate.now().minusDays(days));
    }

    /**
     * The day number as it is shown, yyyy-MM-dd.
     */
    public String formatDate(Integer date) {
	if (date == null)
	    return "";
	try {
	    return LocalDate.parse(String.valueOf(date), DATE).toString();
	} catch (RuntimeException e) {
	    return String.valueOf(date);
	}
    }

    /**
     * For each online user with no play time yet, takes the server's own play time statistic
     * (ticks, 50 ms each).
     */
    public void updatePlayTimes() {
	for (CMIUser user : plugin.getPlayerManager().getAllUsers().values()) {
	    if (user.getTotalPlayTime(false) > 0)
		continue;
	    Player player = user.getPlayer(false);
	    if (player == null || !player.isOnline())
		continue;
	    try {
		long ticks = player.getStatistic(Statistic.PLAY_ONE_MINUTE);
		if (ticks > 0)
		    user.setTotalPlayTime(ticks * 50L);
	    } catch (Throwable e) {
		// Statistic not kept on this server
	    }
	}
    }

    /** Counts the online players' play time by day and hour. */
    private void updateOnline() {
	for (Player one : plugin.getServer().getOnlinePlayers()) {
	    CMIUser user = plugin.getPlayerManager().getUser(one);
	    if (user != null)
		user.getCMIPlayTime().updatePlayTime();
	}
    }
}
