/*
 * Reports player activity to the afk manager. Each handler turns the player into a user and calls
 * updateUser, which stores the time of the action and brings an afk user back. Joining and
 * interacting always count. Moving counts only when the player changes block or turns the head.
 * Chat is passed on through a scheduled task.
 */
package com.Quarilor.CMI.Modules.Afk;

import com.Quarilor.CMI.CMI;

import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Notes what players do, for afk detection: moving to another block or turning, chatting and
 * using things count; a player who is afk comes back with it.
 */
public class AfkListener implements Listener {

    private CMI plugin;

    public AfkListener(CMI plugin) {
	this.plugin = plugin;
    }

    private void action(Player player) {
	plugin.getAfkManager().updateUser(plugin.getPlayerManager().getUser(player));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
	action(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
	Location from = event.getFrom();
	Location to = event.getTo();
	if (to == null)
	    return;
	// Block coordinates are compared, not exact positions. A move from x 10.2 to 10.8 stays in
	// block 10 and does not count, while any change of yaw or pitch does.
	if (from.getBlockX() == to.getBlockX() && from.getBlockY() == to.getBlockY() && from.getBlockZ() == to.getBlockZ() && from.getYaw() == to.getYaw()
	    && from.getPitch() == to.getPitch())
	    return;
	action(event.getPlayer());
    }

    @SuppressWarnings("deprecation")
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
	Player player = event.getPlayer();
	// The chat event can fire off the main thread, so the update is queued through the scheduler
	// instead of being run here.
	CMIScheduler.runTask(plugin, () -> action(player));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInteract(PlayerInteractEvent event) {
	action(event.getPlayer());
    }
}
