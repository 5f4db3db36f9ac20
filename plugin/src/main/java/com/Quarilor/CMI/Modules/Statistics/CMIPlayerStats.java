package com.Quarilor.CMI.Modules.Statistics;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Modules.Statistics.StatsManager.CMIStatistic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * One user's statistics as last read from the online player, so they can still be shown while the
 * player is offline. Time statistics are given in milliseconds (play time is the user's total play
 * time).
 */
public class CMIPlayerStats {

    private final CMIUser user;
    private final Map<String, Long> values = new ConcurrentHashMap<>();

    public CMIPlayerStats(CMIUser user) {
	this.user = user;
    }

    private static String key(CMIStatistic stat, String subType) {
	return stat.name() + ":" + (subType == null ? "none" : subType.toLowerCase());
    }

    /**
     * The statistic's value (for that sub type, "none" for none): read from the player while
     * online, else as last read; 0 when never known.
     */
    public Long getStat(CMIStatistic stat, String subType) {
	if (stat == CMIStatistic.PLAY_ONE_TICK)
	    return user.getTotalPlayTime(false);
	Player player = user.getPlayer(false);
	if (player != null) {
	    Long value = CMI.getInstance().getStatsManager().getValue(player, stat, subType);
	    if (value != null) {
		if (stat.getType() == StatsManager.svt.Time)
		    value = value * 50L;
		values.put(key(stat, subType), value);
		return value;
	    }
	}
	Long value = values.get(key(stat, subType));
	return value == null ? 0L : value;
    }

    /**
     * Reads every statistic known so far again from the online player.
     */
    public void recheck() {
	if (user.getPlayer(false) == null)
	    return;
	for (String one : values.keySet()) {
	    String[] split = one.split(":", 2);
	    try {
		getStat(CMIStatistic.valueOf(split[0]), split[1]);
	    } catch (IllegalArgumentException e) {
	    }
	}
    }
}
