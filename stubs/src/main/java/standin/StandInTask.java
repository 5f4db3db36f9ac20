// Stand-in game server: one scheduled task (sync on the main thread, or async on the worker pool).
package standin;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public class StandInTask implements BukkitTask, Runnable {
    private final StandInScheduler scheduler;
    private final int id;
    private final Plugin owner;
    private final Runnable runnable;
    private final Consumer<? super BukkitTask> consumer;
    private final boolean sync;
    final long period;
    volatile long nextRun;
    private volatile boolean cancelled;
    volatile Thread runningOn;

    StandInTask(StandInScheduler scheduler, int id, Plugin owner, Runnable runnable, Consumer<? super BukkitTask> consumer, boolean sync, long period) {
        this.scheduler = scheduler;
        this.id = id;
        this.owner = owner;
        this.runnable = runnable;
        this.consumer = consumer;
        this.sync = sync;
        this.period = period;
    }

    @Override
    public void run() {
        if (runnable != null)
            runnable.run();
        else
            consumer.accept(this);
    }

    @Override
    public int getTaskId() {
        return id;
    }

    @Override
    public Plugin getOwner() {
        return owner;
    }

    @Override
    public boolean isSync() {
        return sync;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void cancel() {
        scheduler.cancelTask(id);
    }

    void markCancelled() {
        cancelled = true;
    }

    boolean isRepeating() {
        return period > 0;
    }

    @Override
    public String toString() {
        return "Task #" + id + " for " + (owner == null ? "?" : owner.getName());
    }
}
