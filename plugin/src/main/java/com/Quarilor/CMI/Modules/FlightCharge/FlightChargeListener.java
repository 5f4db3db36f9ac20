package com.Quarilor.CMI.Modules.FlightCharge;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Starts the flight charge manager with the module, and lets a player who left in flight charge
 * mode with charge left fly again on joining.
 */
public class FlightChargeListener implements Listener {

    private final CMI plugin;

    public FlightChargeListener(CMI plugin) {
	this.plugin = plugin;
	plugin.getFlightChargeManager();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
	if (!plugin.getFlightChargeManager().isEnabled())
	    return;
	CMIUser user = plugin.getPlayerManager().getUser(event.getPlayer());
	if (user != null && user.getFlightCharge().isEnabled() && user.getFlightCharge().getSafeCharge() > 0)
	    event.getPlayer().setAllowFlight(true);
    }
}
