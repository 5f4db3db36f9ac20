package com.Quarilor.CMI.Modules.PlayTime;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Modules.PlayTime.PlayTimeManager.PlaytimeRange;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One user's play time by day and hour, counted while the player is online: the time since the
 * last update goes into the hours it fell in. Days older than a year are dropped.
 */
public class CMIPlayTime {

    private final CMIUser user;
    private final TreeMap<Integer, CMIPlayDay> days = new TreeMap<>();
    /** When the time was last counted; 0 while not counting (offline). */
    private long lastUpdate = 0L;

    public CMIPlayTime(CMIUser user) {
	this.user = user;
    }

    /** Starts counting from now (the player came online). */
    public synchronized void start() {
	lastUpdate = System.currentTimeMillis();
    }

    /** Counts the time up to now and stops counting (the player went offline). */
    public synchronized void stop() {
	updatePlayTime();
	lastUpdate = 0L;
    }

    /**
     * Adds the time since the last update to the hours it fell in.
     */
    public synchronized void updatePlayTime() {
	if (lastUpdate <= 0L)
	    return;
	long now = System.currentTimeMillis();
	if (!CMI.getInstance().getConfigManager().isCMIPlayTimeTracking() || !user.isOnline()) {
	    lastUpdate = user.isOnline() ? now : 0L;
	    return;
	}
	LocalDateTime from = LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(lastUpdate), ZoneId.systemDefault());
	LocalDateTime to = LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(now), ZoneId.systemDefault());
	while (from.isBefore(to)) {
	    LocalDateTime hourEnd = from.truncatedTo(ChronoUnit.HOURS).plusHours(1);
	    LocalDateTime end = hourEnd.isBefore(to) ? hourEnd : to;
	    long millis = ChronoUnit.MILLIS.between(from, end);
	    getPlayDay(PlayTimeManager.toDate(from.toLocalDate())).addHourPlaytime(from.getHour(), millis);
	    from = end;
	}
	lastUpdate = now;
	int oldest = PlayTimeManager.toDate(java.time.LocalDate.now().minusDays(366));
	days.headMap(oldest).clear();
    }

    /** The day (a number yyyyMMdd); an empty one when nothing was played then. */
    public synchronized CMIPlayDay getPlayDay(int date) {
	return days.computeIfAbsent(date, CMIPlayDay::new);
    }

    public CMIPlayDay getPlayDayOfToday() {
	return getPlayDay(PlayTimeManager.toDate(java.time.LocalDate.now()));
    }

    /**
     * The time played in the range; for total, the user's whole play time.
     */
    public synchronized long getPlayTime(PlaytimeRange range) {
	LocalDateTime now = LocalDateTime.now();
	switch (range) {
	case thishour:
	    return getPlayDayOfToday().getHourPlaytime(now.getHour());
	case hourback: {
	    LocalDateTime back = now.minusHours(1);
	    return getPlayDay(PlayTimeManager.toDate(back.toLocalDate())).getHourPlaytime(back.getHour());
	}
	case total:
	    return user.getTotalPlayTime(true);
	case yesterday:
	    return getPlayDay(range.getStartTime()).getTotalTime();
	default:
	    long total = 0L;
	    int start = range.getStartTime();
	    boolean inclusive = range.isStartIncluded();
	    for (Map.Entry<Integer, CMIPlayDay> one : days.entrySet()) {
		if (one.getKey() > start || inclusive && one.getKey() == start)
		    total += one.getValue().getTotalTime();
	    }
	    return total;
	}
    }

    /**
     * The days with play time as kept in the data base: date to the 24 hours' milliseconds.
     */
    public synchronized Map<String, List<Long>> serialize() {
	Map<String, List<Long>> map = new TreeMap<>();
	for (Map.Entry<Integer, CMIPlayDay> one : days.entrySet()) {
	    if (one.getValue().getTotalTime() <= 0)
		continue;
	    List<Long> hours = new ArrayList<>();
	    for (int i = 0; i < 24; i++)
		hours.add(one.getValue().getHourPlaytime(i));
	    map.put(String.valueOf(one.getKey()), hours);
	}
	return map;
    }

    /** Reads what serialize() wrote. */
    public synchronized void deserialize(JsonObject o) {
	days.clear();
	if (o == null)
	    return;
	for (Map.Entry<String, JsonElement> one : o.entrySet()) {
	    try {
		int date = Integer.parseInt(one.getKey());
		JsonArray hours = one.getValue().getAsJsonArray();
		CMIPlayDay day = getPlayDay(date);
		for (int i = 0; i < 24 && i < hours.size(); i++)
		    day.setHourPlaytime(i, hours.get(i).getAsLong());
	    } catch (RuntimeException e) {
	    }
	}
    }
}
