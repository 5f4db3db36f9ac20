package com.Quarilor.CMI.AllListeners;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;

import java.util.concurrent.CompletableFuture;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * On region-threaded (Folia) servers a quitting player's user is written off the player's region
 * thread, which must not wait for the database; the connection listener leaves the write to this
 * one there.
 */
public class PlayerFoliaEventListener implements Listener {

    public PlayerFoliaEventListener() {
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
	saveAsync(event.getPlayer().getUniqueId());
    }

    /**
     * Writes the user of this UUID on a pool thread.
     */
    static void saveAsync(java.util.UUID uuid) {
	CMIUser user = CMI.getInstance().getPlayerManager().getUser(uuid);
	if (user == null)
	    return;
	CompletableFuture.runAsync(() -> CMI.getInstance().getDbManager().saveUser(user));
    }
}
