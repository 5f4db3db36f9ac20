/*
 * Every handler runs at MONITOR priority and only acts through the plugin's AnimationManager,
 * standing players up with removePlayerFromChair. Quit and teleport pass false, so no stand-up
 * message is sent. Sneak and block break use the one-argument form, which tells the player.
 */
package com.Quarilor.CMI.Modules.Animations;

import com.Quarilor.CMI.CMI;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;

/**
 * Ends sitting when the player leaves, is teleported away, sneaks (unless the seat is
 * persistent) or the chair block is broken.
 */
public class AnimationListener implements Listener {

    private CMI plugin;

    public AnimationListener(CMI plugin) {
	this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
	// Runs on every quit, seated or not: removePlayerFromChair returns at once when the player has
	// no seat.
	plugin.getAnimationManager().removePlayerFromChair(event.getPlayer(), false);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
	// Cancelled teleports never reach here because of ignoreCancelled, so the player keeps the
	// seat.
	if (plugin.getAnimationManager().isSitting(event.getPlayer()))
	    plugin.getAnimationManager().removePlayerFromChair(event.getPlayer(), false);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSneak(PlayerToggleSneakEvent event) {
	Player player = event.getPlayer();
	// Only pressing sneak counts, not releasing it. A persistent seat ignores sneaking entirely.
	if (event.isSneaking() && plugin.getAnimationManager().isSitting(player) && !plugin.getAnimationManager().isPersistent(player))
	    plugin.getAnimationManager().removePlayerFromChair(player);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
	// One pass over the seats first, so breaking an ordinary block never walks the online players.
	if (!plugin.getAnimationManager().isSomeOneSittingHere(event.getBlock()))
	    return;
	for (Player one : plugin.getServer().getOnlinePlayers()) {
	    // Every player seated on this exact block is stood up, each told so.
	    if (plugin.getAnimationManager().isSitting(one) && plugin.getAnimationManager().isSittingOn(one, event.getBlock()))
		plugin.getAnimationManager().removePlayerFromChair(one);
	}
    }
}
