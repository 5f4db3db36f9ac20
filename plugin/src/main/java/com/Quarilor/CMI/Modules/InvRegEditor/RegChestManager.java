package com.Quarilor.CMI.Modules.InvRegEditor;

import com.Quarilor.CMI.CMI;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Looking into another player's inventory. The viewer may change it only with cmi.invedit and
 * without cmi.command.inv.preventmodify.
 */
public class RegChestManager {

    public static final String editPermission = "cmi.invedit";
    public static final String preventPermission = "cmi.command.inv.preventmodify";

    private CMI plugin;
    private final Map<UUID, Boolean> editable = new ConcurrentHashMap<UUID, Boolean>();
    private final Map<UUID, Player> owners = new ConcurrentHashMap<UUID, Player>();

    public RegChestManager(CMI plugin) {
	this.plugin = plugin;
    }

    public void openInventory(Player viewer, Player target) {
	boolean canEdit = viewer.hasPermission(editPermission) && !viewer.hasPermission(preventPermission);
	viewer.openInventory(target.getInventory());
	editable.put(viewer.getUniqueId(), canEdit);
	owners.put(viewer.getUniqueId(), target);
    }

    /**
     * Whether the viewer looks into someone's inventory through this manager.
     */
    public boolean isViewing(UUID viewer) {
	return editable.containsKey(viewer);
    }

    public boolean canEdit(UUID viewer) {
	Boolean can = editable.get(viewer);
	return can == null || can;
    }

    /**
     * Ends the viewing; returns the player whose inventory it was, or null.
     */
    public Player close(UUID viewer) {
	editable.remove(viewer);
	return owners.remove(viewer);
    }
}
