package com.Quarilor.CMI.Modules.tp;

import com.Quarilor.CMI.CMI;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;

/**
 * Teleports that module jobs make, done by the teleport handler on the main thread; callable from
 * any thread.
 */
public class Teleportations {

    /** What a teleport was made for. */
    public enum TeleportType {
	Biome
    }

    private final CMI plugin;

    public Teleportations(CMI plugin) {
	this.plugin = plugin;
    }

    /** The highest place in the location's column a player can stand on; null when there is none. */
    public Location getTopLocation(Location loc) {
	return plugin.getTeleportHandler().getTopLocation(loc).join();
    }

    /** Moves the player there (to the nearest safe spot with safe); false when there is no place. */
    public boolean teleport(Player player, Location loc, boolean safe, TeleportType type) {
	if (player == null || loc == null)
	    return false;
	return plugin.getTeleportHandler().teleportPlayer(player, loc, TeleportCause.PLUGIN, safe).join().isSuccess();
    }
}
