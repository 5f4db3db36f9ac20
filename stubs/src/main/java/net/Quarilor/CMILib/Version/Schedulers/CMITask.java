// Replacement of the maker's library: a scheduled task that can be cancelled.
package net.Quarilor.CMILib.Version.Schedulers;

import org.bukkit.scheduler.BukkitTask;

/**
 * A task handed to the server's scheduler.
 */
public class CMITask {

    private final BukkitTask task;

    public CMITask(BukkitTask task) {
	this.task = task;
    }

    public void cancel() {
	if (task != null)
	    task.cancel();
    }

    /**
     * Cancels the task; a run already going on the server's threads is not interrupted, so the flag
     * changes nothing here.
     */
    public void cancel(boolean mayInterruptIfRunning) {
	cancel();
    }
}
