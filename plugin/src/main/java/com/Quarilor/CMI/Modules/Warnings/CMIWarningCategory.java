package com.Quarilor.CMI.Modules.Warnings;

/**
 * A kind of warning: how many points it counts and for how long (in milliseconds; 0 for ever),
 * and the reason shown when none is given.
 */
public class CMIWarningCategory {

    private final String name;
    private long lifeTime = 0L;
    private int points = 1;
    private String defaultReason = "";

    public CMIWarningCategory(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long getLifeTime() {
        return lifeTime;
    }

    public void setLifeTime(long lifeTime) {
        this.lifeTime = lifeTime;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public String getDefaultReason() {
        return defaultReason;
    }

    public void setDefaultReason(String defaultReason) {
        this.defaultReason = defaultReason;
    }
}
