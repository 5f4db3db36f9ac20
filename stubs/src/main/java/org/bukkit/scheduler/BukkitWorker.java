// Stand-in for the game server API (org.bukkit): a thread running an async task.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitWorker {
    int getTaskId();

    Plugin getOwner();

    Thread getThread();
}
