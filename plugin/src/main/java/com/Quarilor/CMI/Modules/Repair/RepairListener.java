/*
 * Cancels a player's hit on an entity or block break when the main-hand item carries a repair tag
 * naming another player's UUID, and tells that player why. The blocked check is shared by both
 * LOW-priority handlers. When the manager's normal-repair setting is on, each prepared anvil
 * result gets a tag holding its first viewer's UUID, so later hits and breaks with that item are
 * checked against that player.
 */
package com.Quarilor.CMI.Modules.Repair;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.CustomNBT.CustomNBTManager;

import net.Quarilor.CMILib.NBT.CMINBT;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Repair share protection: an item marked with its repairer can't be used by anyone else to hit
 * or break blocks; with anvil protection the anvil result is marked for the repairing player.
 */
public class RepairListener implements Listener {

    /**
     * The tag key is the enum constant's name, the same key that onAnvil writes and blocked reads.
     */
    private static final String TAG = CustomNBTManager.CustomNBTType.CMIRepairMan.name();

    private final CMI plugin;

    public RepairListener(CMI plugin) {
        this.plugin = plugin;
    }

    /**
     * Whether the item is marked for another player; that player is told.
     */
    private boolean blocked(Player player, ItemStack item) {
        if (item == null || item.getType().isAir())
            return false;
        String owner = new CMINBT(item).getString(TAG);
        // An untagged item can be used by anyone; the owner is compared as the UUID's string form,
        // which is how onAnvil stores it.
        if (owner == null || owner.equals(player.getUniqueId().toString()))
            return false;
        CMILC.info("repair", player, "cantUse");
        return true;
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        // Only a damager that is itself a Player is checked.
        if (!(event.getDamager() instanceof Player))
            return;
        Player player = (Player) event.getDamager();
        if (blocked(player, player.getInventory().getItemInMainHand()))
            event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (blocked(event.getPlayer(), event.getPlayer().getInventory().getItemInMainHand()))
            event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onAnvil(PrepareAnvilEvent event) {
        if (!plugin.getRepairManager().isRSProtectNormalRepair())
            return;
        ItemStack result = event.getResult();
        if (result == null || result.getType().isAir() || event.getViewers().isEmpty())
            return;
        // The first viewer is taken as the player doing the repair.
        HumanEntity viewer = event.getViewers().get(0);
        event.setResult((ItemStack) new CMINBT(result).setString(TAG, viewer.getUniqueId().toString()));
    }
}
