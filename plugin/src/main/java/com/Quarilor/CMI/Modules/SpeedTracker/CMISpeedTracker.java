package com.Quarilor.CMI.Modules.SpeedTracker;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.Quarilor.CMILib.ActionBar.CMIActionBar;
import net.Quarilor.CMILib.Container.CMINumber;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Schedulers.CMITask;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class CMISpeedTracker {

    private static class Sample {
        double x,y,z;
        long time;
    }

    private static class Update {
        UUID id;
        double x,y,z;
        long time;

        Update(UUID id, double x, double y, double z, long time) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.z = z;
            this.time = time;
        }
    }

    private static class SpeedSample {
        double speed;
        long time;

        SpeedSample(double speed, long time) {
            this.speed = speed;
            this.time = time;
        }
    }

    private static final Set<UUID> tracked = ConcurrentHashMap.newKeySet();

    private static final Map<UUID, Sample> last = new ConcurrentHashMap<>();
    private static final Map<UUID, ConcurrentLinkedQueue<SpeedSample>> history = new ConcurrentHashMap<>();

    private static final ConcurrentLinkedQueue<Update> queue = new ConcurrentLinkedQueue<>();

    private static CMITask syncTask;
    private static CMITask asyncTask;

    /**
     * This is synchronized with stopIfIdle so both tasks are always started and cancelled as a
     * pair.
     */
    private synchronized static void startIfNeeded() {
        if (syncTask != null || asyncTask != null) {
            return;
        }

        syncTask = CMIScheduler.scheduleSyncRepeatingTask(CMI.getInstance(), CMISpeedTracker::tick, 1L, 1L);

        asyncTask = CMIScheduler.runTimerAsync(CMI.getInstance(), CMISpeedTracker::processQueue, 1L, 1L);
    }

    private synchronized static void stopIfIdle() {
        if (!tracked.isEmpty()) {
            return;
        }

        if (syncTask != null) {
            syncTask.cancel();
            syncTask = null;
        }

        if (asyncTask != null) {
            asyncTask.cancel();
            asyncTask = null;
        }

        // Dropping pending updates stops stale positions from seeding the speed of a later ride.
        queue.clear();
        last.clear();
        history.clear();
    }

    /**
     * Locations are read on the main thread once per tick, and the async task does the maths.
     * nanoTime keeps the intervals monotonic.
     */
    private static void tick() {
        long now = System.nanoTime();

        for (UUID uuid : tracked) {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null || !player.isOnline()) {
                continue;
            }

            Location loc = player.getLocation();

            queue.add(new Update(uuid, loc.getX(), loc.getY(), loc.getZ(), now));
        }
    }

    private static void processQueue() {
        Update u;
        while ((u = queue.poll()) != null) {
            if (!tracked.contains(u.id)) {
                continue;
            }

            Sample prev = last.get(u.id);

            if (prev != null) {
                double dx = u.x - prev.x;
                double dy = u.y - prev.y;
                double dz = u.z - prev.z;

                double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // For example, 0.5 blocks moved over 0.05 s gives 10 blocks per second.
                double dt = (u.time - prev.time) / 1_000_000_000.0;

                // Zero intervals and jumps of 20 blocks or more, such as teleports, are thrown
                // away instead of averaged.
                if (dt > 0 && dist < 20) {
                    double speed = dist / dt;

                    ConcurrentLinkedQueue<SpeedSample> q = history.computeIfAbsent(u.id, id -> new ConcurrentLinkedQueue<>());

                    q.add(new SpeedSample(speed, u.time));

                    // Keep only samples from the last 100 ms
                    long cutoff = u.time - 100_000_000L;
                    SpeedSample peek;
                    while ((peek = q.peek()) != null && peek.time < cutoff) {
                        q.poll();
                    }
                }
            }

            // The position is stored even when the sample is thrown away, so the next interval
            // starts from the new spot.
            Sample s = new Sample();
            s.x = u.x;
            s.y = u.y;
            s.z = u.z;
            s.time = u.time;

            last.put(u.id, s);

            if (!tracked.contains(u.id)) {
                last.remove(u.id);
                history.remove(u.id);
            }
        }

        for (UUID uuid : tracked) {
            sendSpeedMessage(uuid);
        }
    }

    private static void sendSpeedMessage(UUID uuid) {
        Player player = Bukkit.getPlayer(uuid);
        if (player == null || !player.isOnline()) {
            return;
        }

        // One block counts as one metre, so 10 blocks per second shows as 36 km/h.
        double speedKMH = getSpeed(uuid) * 3.6;

        CMIActionBar.send(player, CMILC.Elytra_Speed.getLocale("[speed]", CMINumber.format2(speedKMH)));
    }

    public static void register(Player player) {
        register(player.getUniqueId());
    }

    public static void register(UUID uuid) {
        tracked.add(uuid);
        startIfNeeded();
    }

    public static void unregister(Player player) {
        unregister(player.getUniqueId());
    }

    /**
     * Clearing the last position keeps a later ride from measuring across the gap.
     */
    public static void unregister(UUID uuid) {
        tracked.remove(uuid);
        last.remove(uuid);
        history.remove(uuid);

        stopIfIdle();
    }

    public static double getSpeed(Player player) {
        return getSpeed(player.getUniqueId());
    }

    /**
     * Returns the mean of the samples in the 100 ms window. It stays 0 until two updates have been
     * processed.
     */
    public static double getSpeed(UUID uuid) {
        ConcurrentLinkedQueue<SpeedSample> q = history.get(uuid);
        if (q == null || q.isEmpty()) {
            return 0.0;
        }

        double total = 0;
        int count = 0;

        for (SpeedSample s : q) {
            total += s.speed;
            count++;
        }

        return count == 0 ? 0.0 : total / count;
    }
}
