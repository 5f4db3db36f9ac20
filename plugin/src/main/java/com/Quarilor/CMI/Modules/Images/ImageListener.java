/*
 * Bukkit listener that keeps the plugin instance and subscribes its annotated handler to held-item
 * slot change events.
 */
package com.Quarilor.CMI.Modules.Images;

import com.Quarilor.CMI.CMI;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemHeldEvent;

public class ImageListener implements Listener {

    private CMI plugin;

    public ImageListener(CMI plugin) {
	this.plugin = plugin;
    }

    @EventHandler
    public void playerInteractEvent(PlayerItemHeldEvent e) {

    }
}
