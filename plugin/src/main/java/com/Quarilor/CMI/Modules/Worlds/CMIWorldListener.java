package com.Quarilor.CMI.Modules.Worlds;

import com.Quarilor.CMI.CMI;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldLoadEvent;

/**
 * Reacts to worlds loaded while the server runs, so settings made for them by name take effect.
 */
public class CMIWorldListener implements Listener {

    private final CMI plugin;

    public CMIWorldListener(CMI plugin) {
        this.plugin = plugin;
    }

    private static final java.util.Map<String, java.util.List<UpdateOnWorldLoad>> waiting = new java.util.concurrent.ConcurrentHashMap<>();

    /** Runs the update once the named world loads. */
    public static void delayRecheck(String worldName, UpdateOnWorldLoad update) {
        if (worldName == null || update == null)
            return;
        waiting.computeIfAbsent(worldName.toLowerCase(), k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(update);
    }

    /**
     * A world that should follow real time starts doing so once it is loaded.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldLoad(WorldLoadEvent event) {
        java.util.List<UpdateOnWorldLoad> updates = waiting.remove(event.getWorld().getName().toLowerCase());
        if (updates != null)
            for (UpdateOnWorldLoad one : updates)
                one.update(event.getWorld());
        if (plugin.getTimeManager().getWorlds().contains(event.getWorld().getName()))
            plugin.getTimeManager().runTimer();
    }
}
