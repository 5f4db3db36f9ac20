package com.Quarilor.CMI.AllListeners;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.events.CMIGUICloseEvent;

import net.Quarilor.CMILib.GUI.CMIGui;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;

/**
 * Player happenings the user record follows: where the player died, temporary god mode, and the
 * closing of the plug-in's window screens.
 */
public class PlayerListeners implements Listener {

    private final CMI plugin;

    public PlayerListeners(CMI plugin) {
	this.plugin = plugin;
    }

    /**
     * Keeps the death place for the death-back command.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
	Player player = event.getEntity();
	CMIUser user = plugin.getPlayerManager().getUser(player);
	if (user == null)
	    return;
	user.setDeathLoc(player.getLocation().clone());
	user.addForDelayedSave();
    }

    /**
     * A player joining for the first time is placed at the first spawn point, when one is set.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onFirstJoin(org.bukkit.event.player.PlayerJoinEvent event) {
	Player player = event.getPlayer();
	org.bukkit.Location loc = plugin.getConfigManager().getFirstSpawn();
	if (player.hasPlayedBefore() || loc == null || loc.getWorld() == null)
	    return;
	player.teleport(loc, org.bukkit.event.player.PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    /**
     * A player in temporary god mode (until relog, or with time left) takes no damage.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
	if (!(event.getEntity() instanceof Player))
	    return;
	CMIUser user = plugin.getPlayerManager().getUser(event.getEntity().getUniqueId());
	if (user == null)
	    return;
	long tgod = user.getTgod();
	if (tgod == -1L || tgod > System.currentTimeMillis())
	    event.setCancelled(true);
    }

    /**
     * Announces that a player closed one of the plug-in's window screens, before the window manager
     * forgets it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onGuiClose(InventoryCloseEvent event) {
	if (!(event.getPlayer() instanceof Player))
	    return;
	Player player = (Player) event.getPlayer();
	if (!plugin.getGUIManager().isOpenedGui(player))
	    return;
	CMIGui gui = plugin.getGUIManager().getGui(player);
	if (gui == null)
	    return;
	Bukkit.getPluginManager().callEvent(new CMIGUICloseEvent(player, gui));
    }
}
