/*
 * Acts on the filter's verdict for each public chat message: staff are informed and rule commands
 * run, then the strongest block type decides who receives the message. Depending on that type,
 * nobody gets it, only the writer gets it, or everyone gets the rewritten text.
 */
package com.Quarilor.CMI.Modules.ChatFilter;

import com.Quarilor.CMI.CMI;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Runs public chat through the chat filter before anything else formats it.
 */
public class ChatFilterListener implements Listener {

    private CMI plugin;

    public ChatFilterListener(CMI plugin) {
	this.plugin = plugin;
    }

    @SuppressWarnings("deprecation")
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
	Player player = event.getPlayer();
	RuleResponse response = plugin.getChatFilterManager().getCorrectMessage(player, event.getMessage(), false);
	// No rule matched, which is also what happens when the filter is off or the writer holds the
	// bypass permission, so the message and its recipients stay as they were.
	if (response.getRules().isEmpty())
	    return;

	response.informStaff(player);
	response.performCommands(player);

	switch (response.getMaxFilterBlockType()) {
	case All:
	    event.setCancelled(true);
	    // Returning here skips setMessage, because a cancelled message is shown to nobody.
	    return;
	case Others:
	    // Only the writer still gets the message.
	    event.getRecipients().clear();
	    event.getRecipients().add(player);
	    break;
	default:
	    break;
	}
	event.setMessage(response.getUpdatedMessage());
    }
}
