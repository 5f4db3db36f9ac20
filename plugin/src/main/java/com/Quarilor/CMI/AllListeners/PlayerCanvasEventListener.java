package com.Quarilor.CMI.AllListeners;

import com.Quarilor.CMI.CMI;

import net.Quarilor.CMILib.Version.Version;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * The quit handling of region-threaded servers older than 1.21.11 (Folia and its forks such as
 * Canvas), where PlayerFoliaEventListener is not registered: the user is written off the region
 * thread.
 */
public class PlayerCanvasEventListener implements Listener {

    /**
     * Registers the listener unless PlayerFoliaEventListener does this job on this server.
     */
    public static void register(CMI plugin) {
	if (Version.isCurrentEqualOrHigher(Version.v1_21_11))
	    return;
	plugin.getServer().getPluginManager().registerEvents(new PlayerCanvasEventListener(), plugin);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
	PlayerFoliaEventListener.saveAsync(event.getPlayer().getUniqueId());
    }
}
