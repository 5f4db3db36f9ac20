package com.Quarilor.CMI.Modules.PlayTime;

/**
 * Play time of one day, in milliseconds for each of its 24 hours.
 */
public class CMIPlayDay {

    private final int date;
    private final long[] hours = new long[24];

    /**
     * @param date the day as a number yyyyMMdd
     */
    public CMIPlayDay(int date) {
	this.date = date;
    }

    public Long getHourPlaytime(int hour) {
	return hour < 0 || hour > 23 ? 0L : hours[hour];
    }

    void addHourPlaytime(int hour, long millis) {
	if (hour >= 0 && hour < 24 && millis > 0)
	    hours[hour] = Math.min(3600000L, hours[hour] + millis);
    }

    void setHourPlaytime(int hour, long millis) {
	if (hour >= 0 && hour < 24)
	    hours[hour] = Math.max(0L, millis);
    }

    /** The whole day's play time. */
    public Long getTotalTime() {
	long total = 0L;
	for (long one : hours)
	    total += one;
	return total;
    }
}
