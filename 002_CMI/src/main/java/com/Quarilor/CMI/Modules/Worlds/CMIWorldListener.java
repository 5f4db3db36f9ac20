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

    /**
     * A world that should follow real time starts doing so once it is loaded.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldLoad(WorldLoadEvent event) {
        if (plugin.getTimeManager().getWorlds().contains(event.getWorld().getName()))
            plugin.getTimeManager().runTimer();
    }
}
