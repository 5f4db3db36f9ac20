package com.Quarilor.CMI.Modules.PlayTime;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;

import org.bukkit.Statistic;
import org.bukkit.entity.Player;

/**
 * Keeps users' play time: a user without any recorded play time takes over what the server
 * counted for the player before.
 */
public class PlayTimeManager {

    private final CMI plugin;

    public PlayTimeManager(CMI plugin) {
        this.plugin = plugin;
    }

    /**
     * For each online user with no play time yet, takes the server's own play time statistic
     * (ticks, 50 ms each).
     */
    public void updatePlayTimes() {
        for (CMIUser user : plugin.getPlayerManager().getAllUsers().values()) {
            if (user.getTotalPlayTime(false) > 0)
                continue;
            Player player = user.getPlayer();
            if (player == null || !player.isOnline())
                continue;
            try {
                long ticks = player.getStatistic(Statistic.PLAY_ONE_MINUTE);
                if (ticks > 0)
                    user.setTotalPlayTime(ticks * 50L);
            } catch (Throwable e) {
                // Statistic not kept on this server
            }
        }
    }
}
