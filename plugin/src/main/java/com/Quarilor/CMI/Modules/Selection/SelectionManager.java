/*
 * Tracks per-player two-corner selections in a static map keyed by UUID. The interact handler
 * writes corners when a permitted player clicks a block with the configured tool.
 * setSelectionCuboid copies an area's corners in, showSelection draws them as particles, and the
 * quit handler drops the entry.
 */
package com.Quarilor.CMI.Modules.Selection;

import com.Quarilor.CMI.CMI;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Area selections made with the selection tool (config Selection.Tool): a left click on a block
 * marks the first corner, a right click the second. A selection lasts until the player leaves.
 */
public class SelectionManager implements Listener {

    /**
     * Static, so every instance and the static getter share the same selections.
     */
    private static final Map<UUID, CMISelectionVisualizer> selections = new ConcurrentHashMap<>();

    public SelectionManager(CMI plugin) {
    }

    /** The player's selection, made empty on first use. */
    public static CMISelectionVisualizer getPlayerSelection(Player player) {
	// computeIfAbsent creates the entry atomically, so concurrent first uses still get one shared
	// object.
	return selections.computeIfAbsent(player.getUniqueId(), k -> new CMISelectionVisualizer());
    }

    /** Makes the area's corners the player's selection; null clears it. */
    public void setSelectionCuboid(Player player, net.Quarilor.CMILib.Container.CMICuboidArea area) {
	CMISelectionVisualizer selection = getPlayerSelection(player);
	selection.setFirst(area == null ? null : area.getLowLoc());
	selection.setSecond(area == null ? null : area.getHighLoc());
    }

    /** Shows the player their selection: a particle at each of its eight corners. */
    public void showSelection(Player player) {
	CMISelectionVisualizer selection = getPlayerSelection(player);
	org.bukkit.Location first = selection.getFirst();
	org.bukkit.Location second = selection.getSecond();
	// Nothing is drawn unless both corners are set and lie in the world the player is in.
	if (first == null || second == null || first.getWorld() == null || !first.getWorld().equals(second.getWorld()) || !first.getWorld().equals(player.getWorld()))
	    return;
	// Each bit of i picks the first or the second corner for one axis: i = 5 (binary 101) takes x
	// and z from the second corner and y from the first.
	for (int i = 0; i < 8; i++) {
	    org.bukkit.Location corner = new org.bukkit.Location(first.getWorld(), (i & 1) == 0 ? first.getX() : second.getX(), (i & 2) == 0 ? first.getY() : second.getY(), (i & 4) == 0 ? first.getZ() : second.getZ());
	    player.spawnParticle(org.bukkit.Particle.FLAME, corner, 1, 0, 0, 0, 0);
	}
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onInteract(PlayerInteractEvent event) {
	Block block = event.getClickedBlock();
	// Clicks on air or with an empty hand are ignored.
	if (block == null || event.getItem() == null)
	    return;
	Player player = event.getPlayer();
	CMIMaterial tool = CMI.getInstance().getConfigManager().getSelectionTool();
	// Only the selection tool, held by a player with the portals permission, sets points; other
	// clicks pass through untouched.
	if (CMIMaterial.get(event.getItem()) != tool || !player.hasPermission("cmi.command.portals"))
	    return;
	String point = block.getWorld().getName() + " " + block.getX() + ":" + block.getY() + ":" + block.getZ();
	if (event.getAction() == Action.LEFT_CLICK_BLOCK) {
	    getPlayerSelection(player).setFirst(block.getLocation());
	    LC.Selection_PrimaryPoint.sendMessage(player, "[point]", point);
	} else if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
	    getPlayerSelection(player).setSecond(block.getLocation());
	    LC.Selection_SecondaryPoint.sendMessage(player, "[point]", point);
	} else
	    return;
	// The event is cancelled only after a point is set, so the click does not go on to act on the
	// block.
	event.setCancelled(true);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
	// Dropping the entry on quit means a returning player starts with an empty selection.
	selections.remove(event.getPlayer().getUniqueId());
    }
}
