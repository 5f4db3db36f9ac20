/*
 * Turns the next chat line of a player with a pending chat editor into a command: the message is
 * cancelled and the editor's prefix plus the text runs as a scheduled task, while quitting drops
 * the pending editor.
 */
package com.Quarilor.CMI.Modules.CustomText;

import com.Quarilor.CMI.CMI;

import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Catches the chat line of a player with an open chat editor and runs it as the editor's command
 * instead of showing it.
 */
public class CTextEditorListener implements Listener {

    private CMI plugin;

    public CTextEditorListener(CMI plugin) {
	this.plugin = plugin;
    }

    @SuppressWarnings("deprecation")
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
	Player player = event.getPlayer();
	// Reading removes the prefix, so one editor captures one line.
	String prefix = plugin.getCTextManager().takeChatEditor(player);
	if (prefix == null)
	    return;
	event.setCancelled(true);
	String text = event.getMessage();
	// Cancel is hidden too and ends the editor with no command, the prefix being already taken.
	if (text.equalsIgnoreCase("cancel"))
	    return;
	CMIScheduler.runTask(plugin, () -> plugin.performCommand(player, prefix + text));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
	plugin.getCTextManager().removeChatEditor(event.getPlayer());
    }
}
