package com.Quarilor.CMI.Modules.InvEndEditor;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.Quarilor.CMILib.CMILib;

import org.bukkit.entity.Player;

/**
 * Looking into another player's ender chest. The viewer may change it only with
 * cmi.enderedit and without cmi.command.ender.preventmodify.
 */
public class EnderChestManager {

    public static final String editPermission = "cmi.enderedit";
    public static final String preventPermission = "cmi.command.ender.preventmodify";

    private CMI plugin;
    /** Viewer -> whether the open ender chest may be changed. */
    private final Map<UUID, Boolean> editable = new ConcurrentHashMap<UUID, Boolean>();
    private final Map<UUID, Player> owners = new ConcurrentHashMap<UUID, Player>();

    public EnderChestManager(CMI plugin) {
	this.plugin = plugin;
    }

    public void openEnderChest(Player viewer, Player target) {
	boolean canEdit = viewer.hasPermission(editPermission) && !viewer.hasPermission(preventPermission);
	viewer.openInventory(target.getEnderChest());
	editable.put(viewer.getUniqueId(), canEdit);
	owners.put(viewer.getUniqueId(), target);
	Snd snd = new Snd().setSender(viewer).setTarget(target);
	CMILib.getInstance().getReflectionManager().updateInventoryTitle(viewer, CMILC.getIM("ender", "title", snd));
    }

    /**
     * Whether the viewer looks into someone's ender chest through this manager.
     */
    public boolean isViewing(UUID viewer) {
	return editable.containsKey(viewer);
    }

    public boolean canEdit(UUID viewer) {
	Boolean can = editable.get(viewer);
	return can == null || can;
    }

    /**
     * Ends the viewing; returns the player whose chest it was, or null.
     */
    public Player close(UUID viewer) {
	editable.remove(viewer);
	return owners.remove(viewer);
    }
}
