/*
 * Fires a CMIAnvilItemRenameEvent when an anvil offers a result and a rename text is set, carrying
 * the player, the input item, the result and the new name.
 */
package com.Quarilor.CMI.CustomEventTrigers;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.events.CMIAnvilItemRenameEvent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;

/**
 * Turns renaming in an anvil into a CMIAnvilItemRenameEvent; when a listener cancels it, the anvil
 * offers no result.
 */
public class AnvilListener implements Listener {

    private final CMI plugin;

    public AnvilListener(CMI plugin) {
	this.plugin = plugin;
    }

    /**
     * HIGHEST runs after lower-priority listeners, so the result checked here is the one they
     * left.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPrepareAnvil(PrepareAnvilEvent event) {
	ItemStack result = event.getResult();
	if (result == null || result.getType() == Material.AIR)
	    return;
	AnvilInventory inv = event.getInventory();
	String newName = inv.getRenameText();
	// No rename text means no event, even when the anvil offers a result.
	if (newName == null || newName.isEmpty())
	    return;
	// Slot 0 is the anvil's left input, the item being renamed.
	ItemStack from = inv.getItem(0);
	// A viewer that is not a Player is passed to the event as null.
	Player player = event.getView().getPlayer() instanceof Player ? (Player) event.getView().getPlayer() : null;
	CMIAnvilItemRenameEvent rename = new CMIAnvilItemRenameEvent(player, from, result, newName);
	Bukkit.getPluginManager().callEvent(rename);
	if (rename.isCancelled())
	    event.setResult(null);
    }
}
