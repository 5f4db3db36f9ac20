package com.Quarilor.CMI.Modules.Animations;

import com.Quarilor.CMI.CMI;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDismountEvent;

/**
 * Getting off a seat (servers from 1.20.4, where the dismount event is part of the server API):
 * a persistent seat keeps the player, any other seat is removed.
 */
public class AnimationListener1_21 implements Listener {

    private CMI plugin;

    public AnimationListener1_21(CMI plugin) {
	this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDismount(EntityDismountEvent event) {
	if (!(event.getEntity() instanceof Player))
	    return;
	Player player = (Player) event.getEntity();
	if (!plugin.getAnimationManager().isSitting(player) || !plugin.getAnimationManager().isSeat(event.getDismounted()))
	    return;
	if (plugin.getAnimationManager().isPersistent(player)) {
	    event.setCancelled(true);
	    return;
	}
	plugin.getAnimationManager().removePlayerFromChair(player);
    }
}
