/*
 * Batches hologram update requests per player UUID and runs them from an asynchronous repeating
 * timer started with a delay and period of 1. Callers queue update types for a hologram and get a
 * future; requests for the same hologram that arrive before the next run merge into one request
 * and share one future. Each run, recheckAll first queues auto-cycle updates for every player in
 * update range, then drains each worker into the hologram's updateCycle and completes the futures
 * from its result. Queued work only runs after start; shutdown and remove fail whatever is still
 * pending.
 */
package com.Quarilor.CMI.Modules.Holograms;

import com.Quarilor.CMI.CMI;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Schedulers.CMITask;

public class CMIHologramUpdator {

    /**
     * One worker per player UUID, read and changed both by the timer thread and by callers of
     * requestUpdate and remove.
     */
    private static final ConcurrentHashMap<UUID, Worker> workers = new ConcurrentHashMap<>();
    /**
     * Non-null while the timer is scheduled; start returns early when it is set so repeated calls
     * do not schedule a second timer.
     */
    private static CMITask task = null;

    public static void start() {
        if (task != null) {
            return;
        }

        // Catching Throwable keeps an exception from one pass from escaping the timer task; it is
        // printed and the next run proceeds.
        task = CMIScheduler.runTimerAsync(CMI.getInstance(), () -> {
            try {
                recheckAll();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }, 1L, 1L);
    }

    /**
     * No types gives an already completed future and queues nothing; the ternary is needed because
     * EnumSet.copyOf on an empty collection throws. Creating the worker and enqueueing inside
     * compute keeps recheckAll's computeIfPresent from dropping the worker between the two steps.
     */
    public static CompletableFuture<Void> requestUpdate(UUID uuid, CMIHologram hologram, CMIHologramUpdateType... types) {
        // Build the set of updateTypes
        Set<CMIHologramUpdateType> typeSet = types.length == 0
            ? EnumSet.noneOf(CMIHologramUpdateType.class)
            : EnumSet.copyOf(Arrays.asList(types));

        if (typeSet.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }

        AtomicReference<CompletableFuture<Void>> result = new AtomicReference<>();
        workers.compute(uuid, (key, worker) -> {
            Worker target = worker == null ? new Worker(key) : worker;
            result.set(target.enqueue(hologram, typeSet));
            return target;
        });
        return result.get();
    }

    /**
     * Auto-cycle types are queued before the drain, so they merge with explicit requests for the
     * same hologram in the same run.
     */
    private static void recheckAll() {
        CMI.getInstance().getHologramManager().getPlayerInUpdateRangeSnapshot().forEach((uuid, holograms) -> {
            Worker worker = workers.computeIfAbsent(uuid, Worker::new);

            for (CMIHologram hologram : holograms) {
                worker.enqueue(hologram, hologram.initializeAutoCycle());
            }
        });

        // Run and remove “empty or not running” workers
        workers.forEach((uuid, worker) -> {
            // run returns false only when nothing was pending; the worker is then dropped only if
            // still empty inside computeIfPresent, so a request added concurrently keeps it.
            if (worker.run()) {
                // Worker had work to do → keep it
                return;
            }

            // Worker had NO work, and is empty → remove it
            workers.computeIfPresent(uuid, (key, current) -> current.isEmpty() ? null : current);
        });
    }


    public static void shutdown() {
        CMITask current = task;
        if (current != null) {
            current.cancel();
            task = null;
        }

        // Only requests still queued are failed; requests already handed to updateCycle complete
        // from that call's result.
        for (Worker worker : workers.values()) {
            worker.failAll(new IllegalStateException("System shutdown"));
        }

        workers.clear();
    }

    /**
     * The removed worker's queued futures fail with IllegalStateException; a later request for the
     * same UUID creates a fresh worker.
     */
    public static void remove(UUID uuid) {
        Worker worker = workers.remove(uuid);
        if (worker != null) {
            worker.failAll(new IllegalStateException("Worker removed"));
        }
    }

    /* ------------------------------------------------------------------ */
    /* Internal request container                                         */
    /* ------------------------------------------------------------------ */

    private static class Request {

        // Mutable set, we lock before touching it
        private final Set<CMIHologramUpdateType> types = EnumSet.noneOf(CMIHologramUpdateType.class);
        /**
         * One future shared by every caller whose types were merged into this request.
         */
        private final CompletableFuture<Void> future = new CompletableFuture<>();

        /**
         * Synchronized because enqueue can add types while run reads them through snapshot.
         */
        synchronized void addAll(Set<CMIHologramUpdateType> more) {
            this.types.addAll(more);
        }

        /**
         * Returns a copy so updateCycle sees a fixed set even if more types are merged afterwards.
         */
        synchronized Set<CMIHologramUpdateType> snapshot() {
            return types.isEmpty()
                ? EnumSet.noneOf(CMIHologramUpdateType.class)
                : EnumSet.copyOf(types);
        }

        CompletableFuture<Void> getFuture() {
            return future;
        }

        void complete() {
            future.complete(null);
        }
    }

    /* ------------------------------------------------------------------ */
    /* Worker                                                             */
    /* ------------------------------------------------------------------ */

    private static class Worker {

        private final UUID playerUUID;
        private final ConcurrentHashMap<CMIHologram, Request> pending = new ConcurrentHashMap<>();

        public Worker(UUID playerUUID) {
            this.playerUUID = playerUUID;
        }

        /**
         * Example: enqueue with {A} and then {B} before the next run leaves one request holding
         * {A, B}, and both calls return the same future.
         */
        public CompletableFuture<Void> enqueue(CMIHologram holo, Set<CMIHologramUpdateType> requested) {
            Request req = pending.compute(holo, (hologram, existing) -> {
                if (existing == null) {
                    Request newReq = new Request();
                    newReq.addAll(requested);
                    return newReq;
                }
                existing.addAll(requested);
                return existing;
            });

            return req.getFuture();
        }

        /**
         * @return true if this worker was "running" (had something to do this tick).
         */
        public boolean run() {
            // Take a snapshot of pending requests and remove them from the queue
            Map<CMIHologram, Request> local = new HashMap<>();

            // Removing key by key moves each request out once; a request enqueued for a key after
            // it was visited stays queued for the next run.
            pending.forEach((holo, req) -> {
                Request removed = pending.remove(holo);
                if (removed != null) {
                    local.put(holo, removed);
                }
            });

            if (local.isEmpty()) {
                return false;
            }

            // Fan out work
            local.forEach((holo, req) -> {
                try {
                    // Whether updateCycle throws at once or its future fails, the request's future
                    // completes exceptionally with that error.
                    CompletableFuture<?> result = holo.updateCycle(playerUUID, req.snapshot());

                    result.whenComplete((ignored, throwable) -> {
                        if (throwable != null) {
                            req.getFuture().completeExceptionally(throwable);
                        } else if (!req.getFuture().isDone()) {
                            req.complete();
                        }
                    });

                } catch (Throwable t) {
                    req.getFuture().completeExceptionally(t);
                }
            });

            return true;
        }

        public void failAll(Throwable cause) {
            // Drain remaining requests and fail them
            for (CMIHologram holo : pending.keySet()) {
                Request req = pending.remove(holo);
                if (req != null) {
                    req.getFuture().completeExceptionally(cause);
                }
            }
        }

        public boolean isEmpty() {
            return pending.isEmpty();
        }
    }
}
