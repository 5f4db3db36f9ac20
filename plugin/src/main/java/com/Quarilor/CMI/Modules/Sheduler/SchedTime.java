/*
 * Holds an optional date-and-time pattern in which each unset field acts as a wildcard, and tests
 * it against the system clock in the default time zone. isNow checks whether the current moment
 * matches every set field. getNextMili builds the matching moment by filling unset fields from the
 * current time, and moves it forward if it has just passed. The done flag only blocks isNow;
 * getNextMili caches its result in next until that moment goes by.
 */
package com.Quarilor.CMI.Modules.Sheduler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SchedTime {

	private Integer year = null;
	private Integer month = null;
	private Integer day = null;
	private Integer hour = null;
	private Integer minute = null;
	private Integer second = null;
	/**
	 * Once true, isNow returns false whatever the clock says.
	 */
	private boolean done = false;

	public Integer getYear() {
		return year;
	}

	public void setYear(Integer year) {
		// Values under 100 are read as two-digit years, so 25 becomes 2025.
		if (year < 100)
			year += 2000;
		this.year = year;
	}

	public Integer getMonth() {
		return month;
	}

	public void setMonth(Integer month) {
		this.month = month;
	}

	public Integer getDay() {
		return day;
	}

	public void setDay(Integer day) {
		this.day = day;
	}

	public Integer getHour() {
		return hour;
	}

	public void setHour(Integer hour) {
		this.hour = hour;
	}

	public Integer getMinute() {
		return minute;
	}

	public void setMinute(Integer minute) {
		this.minute = minute;
	}

	public Integer getSecond() {
		return second;
	}

	public void setSecond(Integer second) {
		this.second = second;
	}

	public boolean isNow() {
		if (done)
			return false;
		long millis = System.currentTimeMillis();

		// Each set field is compared with the same field of the current time, and any mismatch
		// returns false; unset fields match anything.
		if (year != null) {
			int y = Integer.valueOf(new SimpleDateFormat("yyyy").format(millis));
			if (year != y)
				return false;
		}

		if (month != null) {
			int m = Integer.valueOf(new SimpleDateFormat("MM").format(millis));
			if (month != m)
				return false;
		}

		if (day != null) {
			int d = Integer.valueOf(new SimpleDateFormat("dd").format(millis));
			if (day != d)
				return false;
		}

		if (hour != null) {
			int h = Integer.valueOf(new SimpleDateFormat("HH").format(millis));
			if (hour != h)
				return false;
		}

		if (minute != null) {
			int m = Integer.valueOf(new SimpleDateFormat("mm").format(millis));
			if (minute != m)
				return false;
		}

		if (second != null) {
			int s = Integer.valueOf(new SimpleDateFormat("ss").format(millis));
			if (second != s)
				return false;
		}

		return true;
	}

	/**
	 * Cached result, 0 until the first successful parse, and returned as is while it still lies in
	 * the future.
	 */
	Long next = 0L;
	public long getNextMili() {

		if (next > System.currentTimeMillis())
			return next;

		long millis = System.currentTimeMillis();

		String format = "yyyy/MM/dd HH:mm:ss";

		SimpleDateFormat f = new SimpleDateFormat(format);

		// Each token in the pattern is replaced by the set value or the current one. Replacement
		// is case-sensitive, so MM and mm stay distinct, and the inserted digits are never hit by
		// later tokens.
		String formatedTime = format;

		if (year != null)
			formatedTime = formatedTime.replace("yyyy", String.valueOf(year));
		else
			formatedTime = formatedTime.replace("yyyy", new SimpleDateFormat("yyyy").format(millis));

		if (month != null)
			formatedTime = formatedTime.replace("MM", String.valueOf(month));
		else
			formatedTime = formatedTime.replace("MM", new SimpleDateFormat("MM").format(millis));

		if (day != null)
			formatedTime = formatedTime.replace("dd", String.valueOf(day));
		else
			formatedTime = formatedTime.replace("dd", new SimpleDateFormat("dd").format(millis));

		if (hour != null)
			formatedTime = formatedTime.replace("HH", String.valueOf(hour));
		else
			formatedTime = formatedTime.replace("HH", new SimpleDateFormat("HH").format(millis));

		if (minute != null)
			formatedTime = formatedTime.replace("mm", String.valueOf(minute));
		else
			formatedTime = formatedTime.replace("mm", new SimpleDateFormat("mm").format(millis));
			
			if (second != null)
			formatedTime = formatedTime.replace("ss", String.valueOf(second));
		else
			formatedTime = formatedTime.replace("ss", new SimpleDateFormat("ss").format(millis));

		// If parsing fails, the trace is printed and the previous next value is returned
		// unchanged.
		Date d = null;
		try {
			d = f.parse(formatedTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		if (d != null) {
			long m = d.getTime();

			// Each step re-reads the clock and checks the units in order. A time that lies behind
			// by less than one unit is moved ahead by that unit. With only second set to 5 at
			// 10:30:20, the built 10:30:05 is 15 seconds behind, so a minute is added, giving
			// 10:31:05. The later checks then see a future time and leave it.
			if ((m - System.currentTimeMillis() < 0) && (-(m - System.currentTimeMillis()) < (1000)))
				m += (1000); //second
			if ((m - System.currentTimeMillis() < 0) && (-(m - System.currentTimeMillis()) < (1000 * 60)))
				m += (1000 * 60L); //minute
			if ((m - System.currentTimeMillis() < 0) && (-(m - System.currentTimeMillis()) < (1000 * 60 * 60)))
				m += (1000 * 60 * 60L); //hour
			if ((m - System.currentTimeMillis() < 0) && (-(m - System.currentTimeMillis()) < (1000 * 60 * 60 * 24)))
				m += (1000 * 60 * 60 * 24L); //day
			if ((m - System.currentTimeMillis() < 0) && (-(m - System.currentTimeMillis()) < (1000 * 60 * 60 * 24 * 30L)))
				m += (1000 * 60 * 60 * 24 * 30L); //month

			next = m;
		}
		return next;
	}

	public boolean isDone() {
		return done;
	}

	/**
	 * Setting done to true stops isNow from matching; getNextMili does not read this flag.
	 */
	public void setDone(boolean done) {
		this.done = done;
	}
}
