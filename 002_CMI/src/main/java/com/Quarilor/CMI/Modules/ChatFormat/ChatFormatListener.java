package com.Quarilor.CMI.Modules.ChatFormat;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Public chat: a member of a chat room writes into the room; everybody else gets the configured
 * chat format (when ModifyChatFormat is on).
 */
public class ChatFormatListener implements Listener {

    private CMI plugin;

    public ChatFormatListener(CMI plugin) {
	this.plugin = plugin;
    }

    @SuppressWarnings("deprecation")
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
	Player player = event.getPlayer();
	CMIUser user = plugin.getPlayerManager().getUser(player);

	if (user != null && user.getChatRoom() != null) {
	    event.setCancelled(true);
	    user.getChatRoom().sendMessage(user, event.getMessage());
	    return;
	}

	if (plugin.getChatManager().isModifyChatFormat())
	    event.setFormat(plugin.getChatFormatManager().getBukkitFormat(player));
    }
}
