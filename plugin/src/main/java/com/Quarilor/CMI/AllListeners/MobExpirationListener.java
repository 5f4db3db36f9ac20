package com.Quarilor.CMI.AllListeners;

import com.Quarilor.CMI.CMI;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.event.world.ChunkLoadEvent;

/**
 * Removes the helper mobs the plug-in spawns once they are no longer needed: the invisible slime
 * ("CMIFakeSlime") placed between a ridden player and its rider goes when the rider gets off, when
 * the ridden player leaves, and when one is found left over in a loaded chunk.
 */
public class MobExpirationListener implements Listener {

    public static final String FAKE_SLIME = "CMIFakeSlime";

    private final CMI plugin;

    public MobExpirationListener(CMI plugin) {
	this.plugin = plugin;
    }

    private static boolean isHelper(Entity entity) {
	if (!(entity instanceof Slime))
	    return false;
	if (entity.hasMetadata(FAKE_SLIME))
	    return true;
	return FAKE_SLIME.equals(entity.getCustomName());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDismount(VehicleExitEvent event) {
	if (isHelper(event.getVehicle()))
	    event.getVehicle().remove();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
	Player player = event.getPlayer();
	for (Entity one : player.getPassengers()) {
	    if (isHelper(one))
		one.remove();
	}
	if (player.getVehicle() != null && isHelper(player.getVehicle()))
	    player.getVehicle().remove();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkLoad(ChunkLoadEvent event) {
	for (Entity one : event.getChunk().getEntities()) {
	    if (isHelper(one) && one.getPassengers().isEmpty())
		one.remove();
	}
    }
}
