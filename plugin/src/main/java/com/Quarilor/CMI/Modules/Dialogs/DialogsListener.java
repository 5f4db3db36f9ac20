/*
 * When a player quits, clears that player's dialog caches by passing the player's UUID to the
 * dialog manager at the lowest event priority.
 */
package com.Quarilor.CMI.Modules.Dialogs;

import com.Quarilor.CMI.CMI;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class DialogsListener implements Listener {
    private CMI plugin;

    public DialogsListener(CMI plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void PlayerQuitEvent(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        plugin.getDialogManager().clearCache(p.getUniqueId());
    }
}
