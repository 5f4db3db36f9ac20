/*
 * Reacts to player join, movement and world events by passing the player's new location to the
 * hologram manager, which shows and hides holograms by update range. Every handler runs at MONITOR
 * priority, and the move and teleport handlers skip cancelled events. Joins, teleports, respawns,
 * world changes and moves that cross a block boundary all go through one null-checking update()
 * helper. Quitting removes the player from hologram updates and clears their cache, both by UUID.
 */
package com.Quarilor.CMI.Modules.Holograms_v2;

import com.Quarilor.CMI.CMI;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Keeps v2 holograms in step with players: on join, moving to another block, teleport, respawn
 * and world change the holograms around the new position are shown and those left behind
 * hidden; on quit the player is dropped from every hologram.
 */
public class HologramListener_v2 implements Listener {

    private final CMI plugin;

    public HologramListener_v2(CMI plugin) {
        this.plugin = plugin;
    }

    private void update(Player player, Location loc) {
        // A null player, location or world makes the call do nothing.
        if (player == null || loc == null || loc.getWorld() == null)
            return;
        plugin.getHologramManager_v2().updatePlayerPositionByUpdateRange(player, loc);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        update(event.getPlayer(), event.getPlayer().getLocation());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        // Moves within the same block and world are dropped, so turning the head or taking small
        // steps does not trigger a range update. For example, moving from (10.2, 64, 5.9) to
        // (10.8, 64, 5.1) stays in block 10,64,5 and is skipped.
        if (to == null || from.getBlockX() == to.getBlockX() && from.getBlockY() == to.getBlockY() && from.getBlockZ() == to.getBlockZ()
            && from.getWorld() == to.getWorld())
            return;
        update(event.getPlayer(), to);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        update(event.getPlayer(), event.getTo());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        update(event.getPlayer(), event.getRespawnLocation());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        update(event.getPlayer(), event.getPlayer().getLocation());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        plugin.getHologramManager_v2().removePlayerFromHologramUpdates(event.getPlayer().getUniqueId());
        plugin.getHologramManager_v2().clearCache(event.getPlayer().getUniqueId());
    }
}
