package com.Quarilor.CMI.Modules.DynMap;

import com.Quarilor.CMI.CMI;

import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Keeps the dynmap web map in step: public chat is posted to it, and a joining player's
 * visibility there follows vanish.
 */
public class DynMapListener implements Listener {

    private CMI plugin;

    public DynMapListener(CMI plugin) {
	this.plugin = plugin;
    }

    @SuppressWarnings("deprecation")
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
	plugin.getDynMapManager().sentMessage(event.getPlayer(), event.getMessage());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
	Player player = event.getPlayer();
	// A tick later, so the user data (vanish) is in place.
	CMIScheduler.runTaskLater(plugin, () -> {
	    if (player.isOnline())
		plugin.getDynMapManager().processPlayer(player);
	}, 1L);
    }
}
