/*
 * Adds each joining player to the plugin's packet injector and removes each quitting player. Both
 * steps do nothing when the plugin has no injector.
 */
package com.Quarilor.CMI.Modules.Packets;

import com.Quarilor.CMI.CMI;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Puts the packet handler into a joining player's connection and takes it out on quit.
 */
public class PacketPlayerListeners implements Listener {

    private final CMI plugin;

    public PacketPlayerListeners(CMI plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR priority makes this run after the other join listeners.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        if (plugin.injector != null)
            plugin.injector.addPlayer(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        if (plugin.injector != null)
            plugin.injector.removePlayer(event.getPlayer());
    }
}
