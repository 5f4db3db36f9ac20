package com.Quarilor.CMI.Modules.Ranks;

import java.util.ArrayList;
import java.util.List;

/**
 * One rank: where players can go from it, what it takes to get there (play time in minutes,
 * money) and the commands run when a player reaches it.
 */
public class CMIRank {

    private final String name;
    private boolean defaultRank = false;
    private boolean autoRankup = false;
    private long playTimeMinutes = 0L;
    private double money = 0D;
    private List<String> nextRanks = new ArrayList<>();
    private List<String> commands = new ArrayList<>();

    public CMIRank(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isDefaultRank() {
        return defaultRank;
    }

    public void setDefaultRank(boolean defaultRank) {
        this.defaultRank = defaultRank;
    }

    public boolean isAutoRankup() {
        return autoRankup;
    }

    public void setAutoRankup(boolean autoRankup) {
        this.autoRankup = autoRankup;
    }

    public long getPlayTimeMinutes() {
        return playTimeMinutes;
    }

    public void setPlayTimeMinutes(long playTimeMinutes) {
        this.playTimeMinutes = playTimeMinutes;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public List<String> getNextRanks() {
        return nextRanks;
    }

    public void setNextRanks(List<String> nextRanks) {
        this.nextRanks = nextRanks;
    }

    public List<String> getCommands() {
        return commands;
    }

    public void setCommands(List<String> commands) {
        this.commands = commands;
    }
}
