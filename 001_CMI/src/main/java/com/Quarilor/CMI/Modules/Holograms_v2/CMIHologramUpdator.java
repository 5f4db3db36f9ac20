/*
 * Merges hologram update requests per player UUID and runs them through the hologram's
 * updateCycle. requestUpdate adds types to a pending set, returns the unfinished future if one
 * exists, and otherwise creates a future, arms a 5-second timeout and queues runScheduledUpdate
 * after a 10 ms merge delay. runScheduledUpdate drains the pending set, runs the cycle and, once
 * it finishes, settles the future and queues another run if more types arrived. Every access to
 * the three maps locks on pendingUpdates.
 */
package com.Quarilor.CMI.Modules.Holograms_v2;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CMIHologramUpdator {

    /**
     * Static, so one pool serves every hologram; for example 8 cores give 7 threads, while 1 or 2
     * cores give 2.
     */
    private static final ScheduledExecutorService SCHEDULER = Executors
        .newScheduledThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors() - 1));
    private static final long MERGE_DELAY_MS = 10L;
    private static final long MAX_RUNNING_MS = 5000L;

    private final Map<UUID, Set<CMIHologramUpdateType>> pendingUpdates = new HashMap<>();
    private final Map<UUID, CompletableFuture<Void>> runningUpdates = new HashMap<>();
    private final Map<UUID, ScheduledFuture<?>> scheduledUpdates = new HashMap<>();

    private final CMIHologram_v2 hologram;

    public CMIHologramUpdator(CMIHologram_v2 hologram) {
        this.hologram = hologram;
    }

    /**
     * Requests made within the merge delay share one future and one cycle, because their types
     * accumulate in the same EnumSet.
     */
    public CompletableFuture<Void> requestUpdate(UUID uuid, CMIHologramUpdateType... types) {
        synchronized (pendingUpdates) {
            pendingUpdates.computeIfAbsent(uuid, key -> EnumSet.noneOf(CMIHologramUpdateType.class))
                .addAll(Arrays.asList(types));

            CompletableFuture<Void> existing = runningUpdates.get(uuid);
            if (existing != null && !existing.isDone()) {
                return existing;
            }

            CompletableFuture<Void> update = new CompletableFuture<Void>();
            runningUpdates.put(uuid, update);

            SCHEDULER.schedule(() -> {
                synchronized (pendingUpdates) {
                    CompletableFuture<Void> current = runningUpdates.get(uuid);

                    // The timeout acts only if this request's own future is still registered and
                    // unfinished, leaving later or settled futures untouched.
                    if (current != update || current.isDone()) {
                        return;
                    }

                    current.completeExceptionally(new TimeoutException("updateCycle timed out"));
                    runningUpdates.remove(uuid);
                    ScheduledFuture<?> scheduled = scheduledUpdates.remove(uuid);
                    if (scheduled != null) {
                        scheduled.cancel(false);
                    }
                }
            }, MAX_RUNNING_MS, TimeUnit.MILLISECONDS);

            // Dropping any leftover merge task keeps at most one queued runScheduledUpdate per
            // UUID.
            ScheduledFuture<?> previous = scheduledUpdates.remove(uuid);
            if (previous != null) {
                previous.cancel(false);
            }

            scheduledUpdates.put(uuid,
                SCHEDULER.schedule(() -> {
                    runScheduledUpdate(uuid);
                }, MERGE_DELAY_MS, TimeUnit.MILLISECONDS));

            return update;
        }
    }

    private void runScheduledUpdate(UUID uuid) {
        Set<CMIHologramUpdateType> types;
        CompletableFuture<Void> running;
        synchronized (pendingUpdates) {
            types = pendingUpdates.remove(uuid);
            running = runningUpdates.get(uuid);
            scheduledUpdates.remove(uuid);

            // With nothing pending, the waiting future completes normally without calling
            // updateCycle.
            if (types == null || types.isEmpty()) {
                runningUpdates.remove(uuid);
                if (running != null && !running.isDone()) {
                    running.complete(null);
                }
                return;
            }
        }

        CompletableFuture<Void> cycle;
        try {
            // Runs outside the lock so a slow cycle does not block new requests; a synchronous
            // throw fails the waiting future instead of escaping.
            cycle = hologram.updateCycle(uuid, types);
        } catch (Throwable e) {
            synchronized (pendingUpdates) {
                runningUpdates.remove(uuid);
                if (running != null && !running.isDone()) {
                    running.completeExceptionally(e);
                }
            }
            return;
        }

        cycle.whenComplete((result, error) -> {
            synchronized (pendingUpdates) {
                // The two-argument remove succeeds only while this cycle's future is still mapped,
                // so a future that a timeout and a newer request replaced is not settled here.
                CompletableFuture<Void> current = runningUpdates.remove(uuid, running) ? running : null;
                if (current != null && !current.isDone()) {
                    if (error == null) {
                        current.complete(null);
                    } else {
                        current.completeExceptionally(error);
                    }
                }

                // Types requested while the cycle ran trigger a further merge-delayed run.
                if (pendingUpdates.containsKey(uuid)) {
                    scheduledUpdates.put(uuid,
                        SCHEDULER.schedule(() -> {
                            runScheduledUpdate(uuid);
                        }, MERGE_DELAY_MS, TimeUnit.MILLISECONDS));
                }
            }
        });
    }

    /**
     * Affects every instance; after shutdown the scheduler rejects new tasks, so later
     * requestUpdate calls throw RejectedExecutionException.
     */
    public static void onShutdown() {
        SCHEDULER.shutdown();
    }
}
