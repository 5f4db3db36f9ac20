/*
 * When a player with a non-empty nickname joins, rebuilds the display name from it, passing
 * whether the tab list follows nick changes.
 */
package com.Quarilor.CMI.Modules.NickName;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Gives a joining player the display name made from the nickname.
 */
public class NickNameListener implements Listener {

    private final CMI plugin;

    public NickNameListener(CMI plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onJoin(PlayerJoinEvent event) {
        CMIUser user = plugin.getPlayerManager().getUser(event.getPlayer());
        // Players with no loaded user or no nickname keep the name they joined with.
        if (user == null || user.getNickName() == null || user.getNickName().isEmpty())
            return;
        user.updateDisplayName(plugin.getTabListManager().isUpdatesOnNickChange());
    }
}
