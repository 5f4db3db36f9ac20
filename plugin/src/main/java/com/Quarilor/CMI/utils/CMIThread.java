package com.Quarilor.CMI.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The plug-in's own pool for background work (file loading, downloads), so such jobs do not take
 * the shared common pool. Its threads are daemons and never keep the server alive.
 */
public class CMIThread {

    private static final AtomicInteger counter = new AtomicInteger();
    private static ExecutorService executor;

    public static synchronized ExecutorService getExecutor() {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "CMI-worker-" + counter.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });
        }
        return executor;
    }
}
