package com.Quarilor.CMI.Modules.Portals;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Modules.Teleportations.CMITeleportType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Uses a portal when a player walks into it: the player is moved to its destination and its
 * commands run for the player. Walking within the same portal does nothing more.
 */
public class PortalListener implements Listener {

    private final CMI plugin;
    private final Map<UUID, String> inside = new ConcurrentHashMap<>();

    public PortalListener(CMI plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (event.getTo() == null || event.getFrom().getBlock().equals(event.getTo().getBlock()))
            return;
        Player player = event.getPlayer();
        CMIPortal portal = plugin.getPortalManager().getPortal(event.getTo());
        if (portal == null) {
            inside.remove(player.getUniqueId());
            return;
        }
        if (portal.getName().equals(inside.put(player.getUniqueId(), portal.getName())))
            return;
        if (portal.getDestination() != null)
            plugin.getTeleportHandler().teleportPlayer(player, portal.getDestination(), CMITeleportType.Portal);
        if (!portal.getCommands().isEmpty()) {
            List<String> commands = new ArrayList<>();
            for (String one : portal.getCommands())
                commands.add(one.replace("[playerName]", player.getName()));
            plugin.getSpecializedCommandManager().processCmds(commands, player);
        }
    }
}
