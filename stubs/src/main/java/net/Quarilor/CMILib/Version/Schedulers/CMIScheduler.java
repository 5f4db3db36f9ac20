// Replacement of the maker's library: runs code on the server's scheduler (main thread or async).
package net.Quarilor.CMILib.Version.Schedulers;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

import net.Quarilor.CMILib.CMILib;

/**
 * Scheduling on behalf of a plug-in. Delays and periods are in ticks (20 a second). Sync tasks run on the main
 * thread, on a coming tick. A plug-in that is disabled (shutting down) gets nothing scheduled: the task is dropped.
 */
public class CMIScheduler {

    private static final CMITask NONE = new CMITask(null);

    public static CMITask runTask(Plugin plugin, Runnable task) {
	if (!plugin.isEnabled())
	    return NONE;
	return new CMITask(Bukkit.getScheduler().runTask(plugin, task));
    }

    /** Runs on the main thread, on a coming tick, for the plug-in the library works for. */
    public static CMITask runTask(Runnable task) {
	Plugin plugin = CMILib.getInstance().getPlugin();
	return plugin == null ? NONE : runTask(plugin, task);
    }

    public static CMITask runTaskLater(Plugin plugin, Runnable task, long delay) {
	if (!plugin.isEnabled())
	    return NONE;
	return new CMITask(Bukkit.getScheduler().runTaskLater(plugin, task, delay));
    }

    /** Runs later on the main thread for the plug-in the library works for; dropped before there is one. */
    public static CMITask runTaskLater(Runnable task, long delay) {
	Plugin plugin = CMILib.getInstance().getPlugin();
	return plugin == null ? NONE : runTaskLater(plugin, task, delay);
    }

    public static CMITask runTaskAsynchronously(Plugin plugin, Runnable task) {
	if (!plugin.isEnabled())
	    return NONE;
	return new CMITask(Bukkit.getScheduler().runTaskAsynchronously(plugin, task));
    }

    /** Runs off the main thread for the plug-in the library works for; on a thread of its own before there is one. */
    public static CMITask runTaskAsynchronously(Runnable task) {
	Plugin plugin = CMILib.getInstance().getPlugin();
	if (plugin != null && plugin.isEnabled())
	    return runTaskAsynchronously(plugin, task);
	Thread thread = new Thread(task, "CMILib async task");
	thread.setDaemon(true);
	thread.start();
	return NONE;
    }

    /** Runs every period ticks, the first time after delay ticks. */
    public static CMITask scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
	if (!plugin.isEnabled())
	    return NONE;
	return new CMITask(Bukkit.getScheduler().runTaskTimer(plugin, task, delay, period));
    }

    /** Runs every period ticks off the main thread, the first time after delay ticks. */
    public static CMITask runTimerAsync(Plugin plugin, Runnable task, long delay, long period) {
	if (!plugin.isEnabled())
	    return NONE;
	return new CMITask(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delay, period));
    }

    /**
     * Runs where the location is handled: the main thread, on the next tick. The future completes
     * when the task has run (exceptionally when it failed, or at once when nothing is scheduled).
     */
    public static java.util.concurrent.CompletableFuture<Void> runAtLocation(Plugin plugin, org.bukkit.Location location, Runnable task) {
	java.util.concurrent.CompletableFuture<Void> future = new java.util.concurrent.CompletableFuture<>();
	if (!plugin.isEnabled()) {
	    future.complete(null);
	    return future;
	}
	Bukkit.getScheduler().runTask(plugin, () -> {
	    try {
		task.run();
		future.complete(null);
	    } catch (Throwable e) {
		future.completeExceptionally(e);
	    }
	});
	return future;
    }

    /** Runs where the entity is handled: the main thread, on the next tick. */
    public static CMITask runAtEntity(Plugin plugin, Entity entity, Runnable task) {
	return runTask(plugin, task);
    }
}
