package com.Quarilor.CMI.Modules.Statistics;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.Statistic;

/**
 * The statistics the stats command shows, mapped to the server's own (whose names changed
 * between versions), and the play time top list, gathered in the background once.
 */
public class StatsManager {

    /**
     * Statistic groups, in the order they are shown.
     */
    public enum CMIStatistic {
        PLAY_ONE_TICK("Play time", "PLAY_ONE_MINUTE", "PLAY_ONE_TICK"),
        TIME_SINCE_DEATH("Time since death", "TIME_SINCE_DEATH"),
        TRAVEL("Travel", "WALK_ONE_CM"),
        DAMAGE_DEALT("Damage", "DAMAGE_DEALT"),
        MOB_KILLS("Kills", "MOB_KILLS"),
        MINE_BLOCK("Mined", "MINE_BLOCK"),
        DROP("Items", "DROP"),
        CHEST_OPENED("Opened", "CHEST_OPENED");

        private final String name;
        private final String[] serverNames;

        CMIStatistic(String name, String... serverNames) {
            this.name = name;
            this.serverNames = serverNames;
        }

        public String getName() {
            return name;
        }
    }

    private final CMI plugin;
    private volatile boolean dataLoaded = false;
    private volatile List<UUID> playTimeTop = new ArrayList<>();

    public StatsManager(CMI plugin) {
        this.plugin = plugin;
        CMIScheduler.runTaskAsynchronously(plugin, this::loadPlayTimeTop);
    }

    private void loadPlayTimeTop() {
        List<CMIUser> users = new ArrayList<>(plugin.getPlayerManager().getAllUsers().values());
        users.sort((a, b) -> Long.compare(b.getTotalPlayTime(false), a.getTotalPlayTime(false)));
        List<UUID> top = new ArrayList<>();
        for (CMIUser one : users)
            top.add(one.getUniqueId());
        playTimeTop = top;
        dataLoaded = true;
    }

    /**
     * Whether the play time top list is ready.
     */
    public boolean isDataLoaded() {
        return dataLoaded;
    }

    /**
     * The server statistic behind the group, or null when this server has none of its names.
     */
    public Statistic getStatistic(CMIStatistic stat) {
        for (String one : stat.serverNames) {
            try {
                return Statistic.valueOf(one);
            } catch (IllegalArgumentException e) {
            }
        }
        return null;
    }
}
