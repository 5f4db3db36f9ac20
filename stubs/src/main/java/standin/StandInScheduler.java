// Stand-in game server: the scheduler and the main thread, ticking 20 times a second.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scheduler.BukkitWorker;

/**
 * One main thread ("Server thread") runs, each tick: the jobs handed to it (console lines,
 * callSyncMethod), then the sync tasks that are due. Async tasks are started by the tick they are
 * due at, on a pool of worker threads.
 */
public class StandInScheduler implements BukkitScheduler {
    static final long TICK_NANOS = 50_000_000L;

    private final StandInServer server;
    private final AtomicInteger ids = new AtomicInteger(1);
    private final Map<Integer, StandInTask> tasks = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<StandInTask> incoming = new ConcurrentLinkedQueue<>();
    private final PriorityQueue<StandInTask> pending = new PriorityQueue<>(
        Comparator.comparingLong((StandInTask t) -> t.nextRun).thenComparingInt(StandInTask::getTaskId));
    private final ConcurrentLinkedQueue<Runnable> jobs = new ConcurrentLinkedQueue<>();
    private final Map<Integer, Thread> runningAsync = new ConcurrentHashMap<>();
    private final AtomicInteger asyncOneShotRunning = new AtomicInteger();
    private final ExecutorService asyncPool;
    private volatile long currentTick = 0;
    private volatile long completedTick = 0;
    private final Object tickMonitor = new Object();
    private volatile Thread mainThread;
    private volatile boolean running;
    private final long[] tickDurations = new long[100];
    private volatile double tps = 20.0;

    public StandInScheduler(StandInServer server) {
        this.server = server;
        AtomicInteger n = new AtomicInteger();
        ThreadFactory factory = r -> {
            Thread t = new Thread(r, "Craft Scheduler Thread - " + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
        asyncPool = Executors.newCachedThreadPool(factory);
    }

    // The main thread

    /** Starts the main thread; its first job is the given start-up. */
    void startMainThread(Runnable startup) {
        running = true;
        Thread t = new Thread(() -> {
            try {
                startup.run();
            } catch (Throwable e) {
                server.getLogger().log(Level.SEVERE, "Error while starting the server", e);
            }
            loop();
        }, "Server thread");
        t.setDaemon(true);
        mainThread = t;
        t.start();
    }

    private void loop() {
        long next = System.nanoTime();
        long lastSecond = System.nanoTime();
        long ticksThisSecond = 0;
        while (running) {
            long start = System.nanoTime();
            tick();
            long end = System.nanoTime();
            tickDurations[(int) (currentTick % tickDurations.length)] = end - start;
            ticksThisSecond++;
            if (end - lastSecond >= 1_000_000_000L) {
                tps = Math.min(20.0, ticksThisSecond * 1_000_000_000.0 / (end - lastSecond));
                ticksThisSecond = 0;
                lastSecond = end;
            }
            next += TICK_NANOS;
            long sleep = next - System.nanoTime();
            if (sleep < -2_000_000_000L) {
                next = System.nanoTime();
                sleep = 0;
            }
            if (sleep > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(sleep);
                } catch (InterruptedException e) {
                    // a stop wakes the loop
                }
            }
        }
        runJobs();
    }

    private void tick() {
        currentTick++;
        runJobs();
        StandInTask t;
        while ((t = incoming.poll()) != null) {
            if (!t.isCancelled())
                pending.add(t);
        }
        while (!pending.isEmpty() && pending.peek().nextRun <= currentTick) {
            StandInTask task = pending.poll();
            if (task.isCancelled()) {
                tasks.remove(task.getTaskId());
                continue;
            }
            if (task.isSync()) {
                try {
                    task.runningOn = Thread.currentThread();
                    task.run();
                } catch (Throwable e) {
                    server.getLogger().log(Level.WARNING, "Task #" + task.getTaskId() + " for " + ownerName(task) + " generated an exception", e);
                } finally {
                    task.runningOn = null;
                }
            } else
                startAsync(task);
            if (task.isRepeating() && !task.isCancelled()) {
                task.nextRun = currentTick + task.period;
                pending.add(task);
            } else if (task.isSync())
                tasks.remove(task.getTaskId());
        }
        try {
            server.tick(currentTick);
        } catch (Throwable e) {
            server.getLogger().log(Level.WARNING, "Error in server tick", e);
        }
        runJobs();
        synchronized (tickMonitor) {
            completedTick = currentTick;
            tickMonitor.notifyAll();
        }
    }

    private void runJobs() {
        Runnable job;
        while ((job = jobs.poll()) != null) {
            try {
                job.run();
            } catch (Throwable e) {
                server.getLogger().log(Level.WARNING, "Error on the main thread", e);
            }
        }
    }

    private void startAsync(StandInTask task) {
        boolean oneShot = !task.isRepeating();
        if (oneShot)
            asyncOneShotRunning.incrementAndGet();
        asyncPool.execute(() -> {
            runningAsync.put(task.getTaskId(), Thread.currentThread());
            task.runningOn = Thread.currentThread();
            try {
                if (!task.isCancelled())
                    task.run();
            } catch (Throwable e) {
                server.getLogger().log(Level.WARNING, "Plugin " + ownerName(task) + " generated an exception while executing task " + task.getTaskId(), e);
            } finally {
                task.runningOn = null;
                runningAsync.remove(task.getTaskId());
                if (oneShot) {
                    tasks.remove(task.getTaskId());
                    asyncOneShotRunning.decrementAndGet();
                    synchronized (tickMonitor) {
                        tickMonitor.notifyAll();
                    }
                }
            }
        });
    }

    private static String ownerName(StandInTask task) {
        return task.getOwner() == null ? "?" : task.getOwner().getDescription().getFullName();
    }

    /** Runs the job on the main thread (at once when called from it); the future completes after. */
    public CompletableFuture<Void> runOnMain(Runnable job) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Runnable wrapped = () -> {
            try {
                job.run();
                done.complete(null);
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        };
        if (isPrimaryThread())
            wrapped.run();
        else
            jobs.add(wrapped);
        return done;
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    Thread getMainThread() {
        return mainThread;
    }

    public long getCurrentTick() {
        return currentTick;
    }

    public double getTps() {
        return tps;
    }

    /** Average tick duration in milliseconds over the last 100 ticks. */
    public double getAverageTickTime() {
        long sum = 0;
        for (long d : tickDurations)
            sum += d;
        return sum / (double) tickDurations.length / 1_000_000.0;
    }

    /** Waits until the given number of further ticks have been completed. */
    public void awaitTicks(int ticks, long timeoutMillis) throws InterruptedException {
        if (isPrimaryThread())
            return;
        long target = currentTick + ticks;
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (tickMonitor) {
            while (completedTick < target && running) {
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    return;
                tickMonitor.wait(left);
            }
        }
    }

    /** Waits until no one-shot async task runs (or the time is up). */
    public void awaitAsyncIdle(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (tickMonitor) {
            while (asyncOneShotRunning.get() > 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    return;
                tickMonitor.wait(Math.min(left, 50));
            }
        }
    }

    /** Stops the tick loop after the current tick and waits for the main thread to end. */
    void stopMainThread(boolean wait) {
        running = false;
        Thread t = mainThread;
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
            if (wait) {
                try {
                    t.join(10_000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        synchronized (tickMonitor) {
            tickMonitor.notifyAll();
        }
    }

    void shutdownAsync() {
        asyncPool.shutdown();
        try {
            asyncPool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        asyncPool.shutdownNow();
    }

    // Scheduling

    private StandInTask schedule(Plugin plugin, Runnable runnable, Consumer<? super BukkitTask> consumer, boolean sync, long delay, long period) {
        if (plugin == null)
            throw new IllegalArgumentException("Plugin cannot be null");
        if (runnable == null && consumer == null)
            throw new IllegalArgumentException("Task cannot be null");
        if (!plugin.isEnabled())
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        if (delay < 0)
            delay = 0;
        if (period == 0)
            period = 1;
        else if (period < 0)
            period = -1;
        StandInTask task = new StandInTask(this, ids.getAndIncrement(), plugin, runnable, consumer, sync, period);
        task.nextRun = currentTick + delay;
        tasks.put(task.getTaskId(), task);
        incoming.add(task);
        return task;
    }

    @Override
    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, null, true, delay, -1).getTaskId();
    }

    @Override
    public int scheduleSyncDelayedTask(Plugin plugin, BukkitRunnable task, long delay) {
        return scheduleSyncDelayedTask(plugin, (Runnable) task, delay);
    }

    @Override
    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task) {
        return scheduleSyncDelayedTask(plugin, task, 0);
    }

    @Override
    public int scheduleSyncDelayedTask(Plugin plugin, BukkitRunnable task) {
        return scheduleSyncDelayedTask(plugin, (Runnable) task, 0);
    }

    @Override
    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, null, true, delay, period).getTaskId();
    }

    @Override
    public int scheduleSyncRepeatingTask(Plugin plugin, BukkitRunnable task, long delay, long period) {
        return scheduleSyncRepeatingTask(plugin, (Runnable) task, delay, period);
    }

    @Override
    public int scheduleAsyncDelayedTask(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, null, false, delay, -1).getTaskId();
    }

    @Override
    public int scheduleAsyncDelayedTask(Plugin plugin, Runnable task) {
        return scheduleAsyncDelayedTask(plugin, task, 0);
    }

    @Override
    public int scheduleAsyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, null, false, delay, period).getTaskId();
    }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        // The plugin argument goes unchecked here, and a call made on the main thread runs the
        // callable at once, so its future is already done on return; the server's own scheduler
        // rejects a null or disabled plugin and always queues the callable for a later tick.
        CompletableFuture<T> future = new CompletableFuture<>();
        Runnable job = () -> {
            try {
                future.complete(task.call());
            } catch (Throwable e) {
                future.completeExceptionally(e);
            }
        };
        if (isPrimaryThread())
            job.run();
        else
            jobs.add(job);
        return future;
    }

    @Override
    public void cancelTask(int taskId) {
        StandInTask task = tasks.remove(taskId);
        if (task != null)
            task.markCancelled();
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (StandInTask task : new ArrayList<>(tasks.values())) {
            if (plugin.equals(task.getOwner()))
                cancelTask(task.getTaskId());
        }
    }

    @Override
    public boolean isCurrentlyRunning(int taskId) {
        StandInTask task = tasks.get(taskId);
        return task != null && task.runningOn != null;
    }

    @Override
    public boolean isQueued(int taskId) {
        StandInTask task = tasks.get(taskId);
        return task != null && !task.isCancelled() && (task.isRepeating() || task.runningOn == null);
    }

    @Override
    public List<BukkitWorker> getActiveWorkers() {
        List<BukkitWorker> workers = new ArrayList<>();
        for (Map.Entry<Integer, Thread> e : runningAsync.entrySet()) {
            StandInTask task = tasks.get(e.getKey());
            if (task == null)
                continue;
            Thread thread = e.getValue();
            workers.add(new BukkitWorker() {
                @Override
                public int getTaskId() {
                    return task.getTaskId();
                }

                @Override
                public Plugin getOwner() {
                    return task.getOwner();
                }

                @Override
                public Thread getThread() {
                    return thread;
                }
            });
        }
        return workers;
    }

    @Override
    public List<BukkitTask> getPendingTasks() {
        List<BukkitTask> list = new ArrayList<>();
        for (StandInTask task : tasks.values())
            if (!task.isCancelled())
                list.add(task);
        return list;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, null, true, 0, -1);
    }

    @Override
    public void runTask(Plugin plugin, Consumer<? super BukkitTask> task) {
        schedule(plugin, null, task, true, 0, -1);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, BukkitRunnable task) {
        return runTask(plugin, (Runnable) task);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, null, false, 0, -1);
    }

    @Override
    public void runTaskAsynchronously(Plugin plugin, Consumer<? super BukkitTask> task) {
        schedule(plugin, null, task, false, 0, -1);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, BukkitRunnable task) {
        return runTaskAsynchronously(plugin, (Runnable) task);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, null, true, delay, -1);
    }

    @Override
    public void runTaskLater(Plugin plugin, Consumer<? super BukkitTask> task, long delay) {
        schedule(plugin, null, task, true, delay, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, BukkitRunnable task, long delay) {
        return runTaskLater(plugin, (Runnable) task, delay);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, null, false, delay, -1);
    }

    @Override
    public void runTaskLaterAsynchronously(Plugin plugin, Consumer<? super BukkitTask> task, long delay) {
        schedule(plugin, null, task, false, delay, -1);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, BukkitRunnable task, long delay) {
        return runTaskLaterAsynchronously(plugin, (Runnable) task, delay);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, null, true, delay, period);
    }

    @Override
    public void runTaskTimer(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period) {
        schedule(plugin, null, task, true, delay, period);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, BukkitRunnable task, long delay, long period) {
        return runTaskTimer(plugin, (Runnable) task, delay, period);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, null, false, delay, period);
    }

    @Override
    public void runTaskTimerAsynchronously(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period) {
        schedule(plugin, null, task, false, delay, period);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, BukkitRunnable task, long delay, long period) {
        return runTaskTimerAsynchronously(plugin, (Runnable) task, delay, period);
    }
}
