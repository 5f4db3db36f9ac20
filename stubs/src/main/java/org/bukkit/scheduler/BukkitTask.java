// Stand-in for the game server API (org.bukkit): a scheduled task.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitTask {
    int getTaskId();

    Plugin getOwner();

    /** True when it runs on the main thread. */
    boolean isSync();

    boolean isCancelled();

    void cancel();
}
