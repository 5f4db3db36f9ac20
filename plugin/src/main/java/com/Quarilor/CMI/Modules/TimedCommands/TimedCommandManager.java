/*
 * Watches players given timed fly or god mode and, once a second, turns each mode off when its end
 * time passes, sending one warning per mode in its last ten seconds. addTimed adds the player's
 * UUID to the watched set, resets both warning flags and starts the repeating check if it is not
 * already running. check stops watching a player once neither mode is still running or set to -1.
 * It cancels the task when no one is left.
 */
package com.Quarilor.CMI.Modules.TimedCommands;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.Quarilor.CMILib.Time.CMITimeManager;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Schedulers.CMITask;

import org.bukkit.entity.Player;

/**
 * Ends temporary fly (tfly) and god mode (tgod) when their time is up, warning ten seconds
 * before. Time -1 means until the player leaves, so it is not ended here.
 */
public class TimedCommandManager {

    /**
     * Milliseconds; a warning goes out once a mode has 10,000 ms or less left.
     */
    private static final long WARN_BEFORE = 10000L;

    private final CMI plugin;
    private final Set<UUID> timed = ConcurrentHashMap.newKeySet();
    /**
     * Per player, index 0 marks the fly warning as sent and index 1 the god warning; check changes
     * the stored array in place.
     */
    private final Map<UUID, Boolean[]> warned = new ConcurrentHashMap<>();
    private CMITask task = null;

    public TimedCommandManager(CMI plugin) {
        this.plugin = plugin;
    }

    /**
     * Starts watching the user's timed fly and god mode.
     */
    public void addTimed(CMIUser user) {
        if (user == null)
            return;
        timed.add(user.getUniqueId());
        // Fresh flags let a new timer send its own warnings even if the player was warned before.
        warned.put(user.getUniqueId(), new Boolean[] { false, false });
        // Only one task runs at a time; a 20-tick delay and period make check run about once a
        // second.
        if (task == null)
            task = CMIScheduler.scheduleSyncRepeatingTask(plugin, this::check, 20L, 20L);
    }

    private void check() {
        long now = System.currentTimeMillis();
        for (UUID uuid : timed) {
            CMIUser user = plugin.getPlayerManager().getUser(uuid);
            Player player = user == null ? null : user.getPlayer(false);
            // Offline players are skipped but stay in the set, so their timers are checked again
            // once they are online.
            if (player == null || !player.isOnline()) {
                continue;
            }
            Boolean[] w = warned.computeIfAbsent(uuid, k -> new Boolean[] { false, false });
            boolean active = false;

            long fly = user.getTfly();
            // tfly and tgod hold end times in milliseconds; 0 means off and -1 lasts until the
            // player leaves, and neither passes this test. Example: an end at now + 8,000 leaves
            // 8,000, under WARN_BEFORE, so the warning is sent and w[0] stops it repeating.
            if (fly > 0) {
                long left = fly - now;
                if (left <= 0) {
                    user.setTfly(0L);
                    player.setFlying(false);
                    player.setAllowFlight(false);
                    CMILC.info("tfly", player, "disabled");
                } else {
                    active = true;
                    if (left <= WARN_BEFORE && !w[0]) {
                        w[0] = true;
                        CMILC.info("tfly", player, "willBeDisabled", "[time]", CMITimeManager.to24hourShort(left));
                    }
                }
            }

            long god = user.getTgod();
            if (god > 0) {
                long left = god - now;
                if (left <= 0) {
                    user.setTgod(0L);
                    CMILC.info("tgod", player, "disabled");
                } else {
                    active = true;
                    if (left <= WARN_BEFORE && !w[1]) {
                        w[1] = true;
                        CMILC.info("tgod", player, "willBeDisabled", "[time]", CMITimeManager.to24hourShort(left));
                    }
                }
            }

            // A player stays watched while either mode is -1, even with nothing timed left.
            if (!active && fly != -1L && god != -1L) {
                timed.remove(uuid);
                warned.remove(uuid);
            }
        }
        // task is cleared after cancelling so the next addTimed starts a new one.
        if (timed.isEmpty() && task != null) {
            task.cancel();
            task = null;
        }
    }
}
