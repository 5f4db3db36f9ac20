package com.Quarilor.CMI.Modules.SavedInv;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Modules.SavedInv.SavedInventoryManager.SavedInvHolder;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

/**
 * Saves a copy of a player's inventory at the moment of death among the player's saved
 * inventories, so it can be given back; and guards the windows that show a saved inventory.
 */
public class SaveInvListener implements Listener {

    private final CMI plugin;

    public SaveInvListener(CMI plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        if (player.getInventory().isEmpty())
            return;
        String reason = "death" + (player.getLastDamageCause() == null ? "" : ": " + player.getLastDamageCause().getCause().name());
        plugin.getSavedInventoryManager().saveInv(player, reason, player.getLocation());
    }

    /** Nothing moves in a preview window. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onClick(InventoryClickEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof SavedInvHolder && ((SavedInvHolder) event.getView().getTopInventory().getHolder()).isPreview())
            event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof SavedInvHolder && ((SavedInvHolder) event.getView().getTopInventory().getHolder()).isPreview())
            event.setCancelled(true);
    }

    /** What an edit window holds when it closes becomes its save. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getInventory().getHolder() instanceof SavedInvHolder) || !(event.getPlayer() instanceof Player))
            return;
        SavedInvHolder holder = (SavedInvHolder) event.getInventory().getHolder();
        if (!holder.isPreview())
            plugin.getSavedInventoryManager().editClosed((Player) event.getPlayer(), holder, event.getInventory());
    }
}
