package com.Quarilor.CMI.Modules.Portals;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.Teleportations.CMITeleportType;
import com.Quarilor.CMI.commands.list.portals;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Uses a portal when a player walks into it: a player without the permission a portal asks for
 * is told so (and, with kick back, kept out); otherwise the player is moved to the portal's
 * teleport location, or sent to its server on a proxy network, and its commands run for the
 * player. Walking within the same portal does nothing more.
 */
public class PortalListener implements Listener {

    private final CMI plugin;

    public PortalListener(CMI plugin) {
	this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
	if (event.getTo() == null || event.getFrom().getBlock().equals(event.getTo().getBlock()))
	    return;
	Player player = event.getPlayer();
	PortalManager manager = plugin.getPortalManager();
	CMIPortal portal = manager.getPortal(event.getTo());
	if (portal == null || !portal.isEnabled()) {
	    manager.setLastPortalInRange(player.getUniqueId(), null);
	    return;
	}
	if (portal.getName().equalsIgnoreCase(manager.getLastPortalInRange(player.getUniqueId())))
	    return;

	if (portal.isRequiresPermission() && !PermissionsManager.CMIPerm.command_portal_$1.hasPermission(player, false, portal.getName().toLowerCase())) {
	    if (portal.isInformOnMissingPerm())
		CMILC.info(portals.class, player, "cantUsePortal");
	    if (portal.isKickBack()) {
		Location back = portal.getSafeLoc();
		if (back != null)
		    event.setTo(back);
		else
		    event.setCancelled(true);
	    }
	    return;
	}

	manager.setLastPortalInRange(player.getUniqueId(), portal);

	boolean moved = false;
	if (portal.getBungeeServer() != null && plugin.getBungeeCordManager().isBungeeCord()) {
	    plugin.getBungeeCordManager().connectToServer(player, portal.getBungeeServer());
	    moved = true;
	} else if (portal.getTpLoc() != null && portal.getTpLoc().getWorld() != null) {
	    plugin.getTeleportHandler().teleportPlayer(player, portal.getTpLoc(), CMITeleportType.Portal);
	    moved = true;
	}
	if (!portal.getCommands().isEmpty() && (moved || portal.getPerformCommandsWithoutTp())) {
	    List<String> commands = new ArrayList<>();
	    for (String one : portal.getCommands())
		commands.add(one.replace("[playerName]", player.getName()));
	    plugin.getSpecializedCommandManager().processCmds(commands, player);
	}
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
	plugin.getPortalManager().setLastPortalInRange(event.getPlayer().getUniqueId(), null);
    }
}
