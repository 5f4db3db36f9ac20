/*
 * Keeps command cooldowns by id, each a start time plus a period in milliseconds; adding an
 * existing id replaces its cooldown.
 */
package com.Quarilor.CMI.Modules.CmdCooldown;

import java.util.HashMap;

public class CmdCooldown {
    HashMap<String, CMICooldown> list = new HashMap<String, CMICooldown>();

    public void addCooldown(String id, Long StartTime, Long time) {
	list.put(id, new CMICooldown(StartTime, time));
    }

    public HashMap<String, CMICooldown> getList() {
	return list;
    }

    public class CMICooldown {
	private Long initialized = 0L;
	private Long timePeriod = 0L;

	public CMICooldown(Long start, Long time) {
	    this.initialized = start;
	    // A negative period becomes 0, so the end time is never before the start.
	    this.timePeriod = time < 0 ? 0 : time;
	}

	public Long getInitialized() {
	    return initialized;
	}

	public Long getEndTime() {
	    return initialized + timePeriod;
	}

	public Long getDelta() {

	    // Remaining milliseconds, floored at 0; start 1000, period 5000, now 4000 gives 2000.
	    long delta = getEndTime() - System.currentTimeMillis();
	    if (delta < 0)
		delta = 0;

	    return delta;
	}

	public void setInitialized(Long initialized) {
	    this.initialized = initialized;
	}

	public Long getTimePeriod() {
	    return timePeriod;
	}

	public void setTimePeriod(Long timePeriod) {
	    this.timePeriod = timePeriod;
	}
    }
}
