package com.Quarilor.CMI.Containers;

import com.Quarilor.CMI.Modules.Kits.Kit;

/**
 * One player's use of one kit: when it was last taken (-1 for a kit taken once, never again) and
 * how many times in all.
 */
public class CMIKitUsage {

    private final Kit kit;
    private Long lastUsed;
    private int usedTimes;

    public CMIKitUsage(Kit kit, Long lastUsed, int usedTimes) {
	this.kit = kit;
	this.lastUsed = lastUsed;
	this.usedTimes = usedTimes;
    }

    public Kit getKit() {
	return kit;
    }

    public Long getLastUsed() {
	return lastUsed;
    }

    public void setLastUsed(Long lastUsed) {
	this.lastUsed = lastUsed;
    }

    public int getUsedTimes() {
	return usedTimes;
    }

    public void setUsedTimes(int usedTimes) {
	this.usedTimes = usedTimes;
    }
}
