/*
 * Stores a millisecond timestamp on each run() and estimates ticks per second from recent entries,
 * counting each entry as 20 ticks and capping the result at 20.
 */
package com.Quarilor.CMI.utils;

import java.util.ArrayList;
import java.util.List;

public class Lag implements Runnable {

    private List<Long> TicksList = new ArrayList<Long>();

    public int getTicks() {
	return TicksList.size();
    }

    public double getTPS() {
	return getTPS(5);
    }

    public double getTPS(int ticks) {
	if (TicksList.size() < 2) {
	    return 20.0D;
	}
	// With the default of 5, tt becomes 1, so two timestamps 1000 ms apart give 1 / 1.0 * 20 = 20.
	int tt = ticks / 20;
	tt++;
	if (tt < 1)
	    tt = 1;
	if (TicksList.size() < tt) {
	    tt = TicksList.size() - 1;
	}
	Long target = TicksList.size() > tt ? TicksList.get((TicksList.size() - tt - 1))
		: TicksList.get(0);
	double elapsedTime = (TicksList.get(TicksList.size() - 1) - target) / 1000.0D;
	double result = tt / elapsedTime * 20.0;
	return result > 20.0 ? 20 : result;
    }

    public List<Long> getLastTimes(int amount) {
	List<Long> test = new ArrayList<Long>();
	if (TicksList.isEmpty())
	    return test;
	for (int i = 1; i <= amount; i++) {
	    if (TicksList.size() <= i)
		continue;
	    // Starts one below the newest entry, returning earlier timestamps newest first.
	    test.add(TicksList.get((TicksList.size() - i - 1)));
	}
	return test;
    }

    @Override
    public void run() {
	TicksList.add(System.currentTimeMillis());
	// Drops the oldest entry so at most 1800 are kept.
	if (TicksList.size() > 1800)
	    TicksList.remove(0);
    }
}
