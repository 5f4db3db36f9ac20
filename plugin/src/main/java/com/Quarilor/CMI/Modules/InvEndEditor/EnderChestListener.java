/*
 * Enforces the edit flag that EnderChestManager keeps for each viewer. A click or drag by a viewer
 * who is registered there without edit rights is cancelled. Every inventory close ends that
 * player's viewing in the manager, and a chest that belonged to an offline player is then saved to
 * disk.
 */
package com.Quarilor.CMI.Modules.InvEndEditor;

import com.Quarilor.CMI.CMI;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

/**
 * Keeps a viewed ender chest unchanged when the viewer may not edit it, and saves an offline
 * owner's chest when the viewer closes it.
 */
public class EnderChestListener implements Listener {

    private CMI plugin;

    public EnderChestListener(CMI plugin) {
	this.plugin = plugin;
    }

    /**
     * LOWEST runs before the other handlers, so they already see the click as cancelled;
     * ignoreCancelled skips clicks that were cancelled before.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
	UUID viewer = event.getWhoClicked().getUniqueId();
	if (plugin.getEnderChestManager().isViewing(viewer) && !plugin.getEnderChestManager().canEdit(viewer))
	    event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onDrag(InventoryDragEvent event) {
	UUID viewer = event.getWhoClicked().getUniqueId();
	if (plugin.getEnderChestManager().isViewing(viewer) && !plugin.getEnderChestManager().canEdit(viewer))
	    event.setCancelled(true);
    }

    /**
     * Called for every inventory close; close returns null when the player was not viewing a chest
     * through the manager.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(InventoryCloseEvent event) {
	Player target = plugin.getEnderChestManager().close(event.getPlayer().getUniqueId());
	// An offline owner's ender chest is only kept in the player data, so that data is saved here.
	if (target != null && !target.isOnline())
	    target.saveData();
    }
}
