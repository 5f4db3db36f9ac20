/*
 * Forwards the text of each player chat message that was not cancelled, with its sender, to the
 * plugin's DiscordSRV manager.
 */
package com.Quarilor.CMI.Modules.DiscordSRV;

import com.Quarilor.CMI.CMI;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Hands public chat that went through to DiscordSRV's main channel.
 */
public class DiscordSRVChatListener implements Listener {

    private CMI plugin;

    public DiscordSRVChatListener(CMI plugin) {
	this.plugin = plugin;
    }

    /**
     * MONITOR handlers run after all other priorities, and ignoreCancelled skips cancelled events,
     * so only chat that went through is forwarded, in the wording other handlers left.
     */
    @SuppressWarnings("deprecation")
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
	plugin.getDiscordSRVManager().sendDiscordMessage(event.getPlayer(), event.getMessage());
    }
}
