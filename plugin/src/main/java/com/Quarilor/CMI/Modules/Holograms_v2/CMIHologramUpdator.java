/*
 * Collects requested update types per player UUID in a shared map and, after a short delay on a
 * static scheduler, runs a worker on CMIThread's executor that drains the map in snapshots and
 * calls hologram.updateCycle once per player. Every requestUpdate call returns its own future,
 * which completes when the worker run that took it into its batch ends. The running flag allows
 * one worker per instance at a time. The finally block reschedules when requests or waiters are
 * left over. onShutdown stops the scheduler shared by all instances.
 */
package com.Quarilor.CMI.Modules.Holograms_v2;

import com.Quarilor.CMI.utils.CMIThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Per-hologram updater that merges update requests per player and processes them
 * on a worker thread after a short delay.
 */
public class CMIHologramUpdator {
    /**
     * Shared by all updaters and sized to at least two threads: 8 processors give 7, while 1 or 2
     * give 2. It only fires startWorker; the real work is handed to CMIThread's executor.
     */
    private final static ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors() - 1));
    /**
     * Requests for the same hologram that arrive within this window share one worker run.
     */
    private static long MERGE_DELAY_MS = 20L; // small delay to merge requests

    /**
     * Per-player union of requested types, guarded by its own monitor; the EnumSet collapses
     * duplicate types.
     */
    private final Map<UUID, Set<CMIHologramUpdateType>> pendingUpdates = new HashMap<>();
    /**
     * Holds the future of the most recent worker run.
     */
    private final AtomicReference<CompletableFuture<Void>> currentUpdate = new AtomicReference<>(CompletableFuture.completedFuture(null));
    /**
     * While this is true, a startWorker call returns at once and leaves the waiters list
     * untouched.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final List<CompletableFuture<Void>> waiters = new ArrayList<>();
    /**
     * Guarded by this; a new task is created only when none is pending.
     */
    private ScheduledFuture<?> scheduled = null;
    private final CMIHologramBase_v2 hologram;

    public CMIHologramUpdator(CMIHologramBase_v2 hologram) {
        this.hologram = hologram;
    }

    /**
     * Two calls for one player within the merge window, one with Text and one with Location, end
     * in a single updateCycle with both types. A call with no types still registers the player
     * with an empty set.
     */
    public CompletableFuture<Void> requestUpdate(UUID uuid, CMIHologramUpdateType... types) {

        synchronized (pendingUpdates) {
            pendingUpdates.computeIfAbsent(uuid, k -> EnumSet.noneOf(CMIHologramUpdateType.class))
                          .addAll(Arrays.asList(types));
        }

        // While a worker runs, callers still get their own future. Their types are already queued and
        // get picked up by the loop or by the reschedule in the finally block.
        CompletableFuture<Void> future = new CompletableFuture<>();
        synchronized (waiters) {
            waiters.add(future);
        }

        synchronized (this) {
            // If a task is already pending, it will collect this request, so no second task is
            // created.
            if (scheduled == null || scheduled.isDone()) {
                scheduled = SCHEDULER.schedule(this::startWorker, MERGE_DELAY_MS, TimeUnit.MILLISECONDS);
            }
        }

        return future;
    }

    private void startWorker() {
        // A rejected start keeps its waiters queued, and the finally block of the active run
        // schedules another start for them.
        if (!running.compareAndSet(false, true)) return;

        List<CompletableFuture<Void>> batch;
        // Futures added after this point wait for the next run, even if their types are handled by
        // the current loop.
        synchronized (waiters) {
            batch = new ArrayList<>(waiters);
            waiters.clear();
        }

        CompletableFuture<Void> runFuture = CompletableFuture.runAsync(() -> {
            try {
                processPendingLoop();
            } finally {
                // Cleared before the leftover check, so that a start which the check schedules can
                // acquire the flag.
                running.set(false);
                // Requests that arrive after the loop's last empty check, or waiters added after the
                // batch was taken, may have had their startWorker return while running was still true.
                // This starts a run for them.
                synchronized (this) {
                    boolean more;
                    synchronized (pendingUpdates) {
                        more = !pendingUpdates.isEmpty();
                    }
                    synchronized (waiters) {
                        more = more || !waiters.isEmpty();
                    }
                    if (more) {
                        scheduled = SCHEDULER.schedule(this::startWorker, MERGE_DELAY_MS, TimeUnit.MILLISECONDS);
                    }
                }
            }
        }, CMIThread.getExecutor());

        // Exceptions from updateCycle are caught and printed inside the loop, so waiters normally
        // complete without error. The exceptional branch runs only when the run itself fails.
        runFuture.whenComplete((v, ex) -> {
            if (ex == null) {
                for (CompletableFuture<Void> f : batch) {
                    try { f.complete(null); } catch (Exception ignored) {}
                }
            } else {
                for (CompletableFuture<Void> f : batch) {
                    try { f.completeExceptionally(ex); } catch (Exception ignored) {}
                }
            }
        });

        currentUpdate.set(runFuture);
    }

    /**
     * Keeps taking snapshots until the map is empty, so requests that arrive during a run are
     * handled in the same run without another delay.
     */
    private void processPendingLoop() {
        while (true) {
            Map<UUID, Set<CMIHologramUpdateType>> snapshot;
            synchronized (pendingUpdates) {
                if (pendingUpdates.isEmpty()) break;
                // The map is copied and cleared under the lock, so callers can keep adding while
                // updateCycle runs outside it.
                snapshot = new HashMap<>(pendingUpdates);
                pendingUpdates.clear();
            }

            try {
                runUpdate(snapshot);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each player is updated on its own; an exception for one player is printed and the rest still
     * run.
     */
    private void runUpdate(Map<UUID, Set<CMIHologramUpdateType>> updates) {
        for (Map.Entry<UUID, Set<CMIHologramUpdateType>> entry : updates.entrySet()) {
            UUID uuid = entry.getKey();
            Set<CMIHologramUpdateType> types = entry.getValue();
            try {
                hologram.updateCycle(uuid, types);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * After this, any requestUpdate that must schedule a task gets a RejectedExecutionException
     * from the scheduler.
     */
    public static void onShutdown() {
        SCHEDULER.shutdown();
    }
}
