package com.Quarilor.CMI.Modules.Teleportations;

/**
 * Marks a player's random teleport search in progress. A search older than a minute no longer
 * holds the player back, should it never have ended properly.
 */
public class CMIRunningRandomTeleports {

    private static final long MAX_DURATION = 60000L;

    private final long endTime;

    public CMIRunningRandomTeleports() {
        this.endTime = System.currentTimeMillis() + MAX_DURATION;
    }

    public long getEndTime() {
        return endTime;
    }
}
