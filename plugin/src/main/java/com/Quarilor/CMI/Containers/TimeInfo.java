package com.Quarilor.CMI.Containers;

/**
 * A clock time in hours, minutes and seconds. The fields may run over or under their usual range
 * while times are added up.
 */
public class TimeInfo {

    private int hours = 0;
    private int minutes = 0;
    private int seconds = 0;

    public TimeInfo() {
    }

    public int getHours() {
	return hours;
    }

    public void setHours(int hours) {
	this.hours = hours;
    }

    public int getMinutes() {
	return minutes;
    }

    public void setMinutes(int minutes) {
	this.minutes = minutes;
    }

    public int getSeconds() {
	return seconds;
    }

    public void setSeconds(int seconds) {
	this.seconds = seconds;
    }
}
