/*
 * Finishes an armor stand copy. While a player's editing session holds a copy pick, right-clicking
 * a different armor stand gives it the source stand's picked pose parts and extra properties, then
 * ends the session. Left-clicking a block ends the session without copying anything. Both handlers
 * find the session through the armor stand manager and do nothing when the player has none or it
 * holds no copy.
 */
package com.Quarilor.CMI.Modules.AStand;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.list.armorstand;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Ends the armor stand copy the copy window started: the next armor stand the player right-clicks
 * gets the picked pose parts and properties of the one copied from; punching a block cancels.
 */
public class ArmorStandCopyListener implements Listener {

    private final CMI plugin;

    public ArmorStandCopyListener(CMI plugin) {
	this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPaste(PlayerInteractAtEntityEvent event) {
	Player player = event.getPlayer();
	CMIArmorStandEdit edit = plugin.getArmorStandManager().getEditor(player);
	if (edit == null || edit.getCopy() == null)
	    return;
	Entity target = event.getRightClicked();
	// Clicking the source stand itself is let through, so the game handles that click as usual.
	if (!(target instanceof ArmorStand) || target.getUniqueId().equals(edit.getEntity().getUniqueId()))
	    return;
	// The click is cancelled before the busy check, so a stand that another player is editing is
	// neither changed nor used by it.
	event.setCancelled(true);
	if (plugin.getArmorStandManager().isBeingEdited(target.getUniqueId())) {
	    CMILC.info(armorstand.class, player, "cantClick");
	    return;
	}
	ArmorStandCopy copy = edit.getCopy();
	CMIArmorStandEditor.duplicate(copy.getStand(), (ArmorStand) target, copy.getCopy());
	CMIArmorStandEditor.duplicateExtra(copy.getStand(), (ArmorStand) target, copy.getExtraCopy());
	// Removing the editor drops the copy pick, so one pick pastes onto exactly one stand.
	plugin.getArmorStandManager().removeEditor(player);
	CMILC.info(armorstand.class, player, "updated");
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onCancel(PlayerInteractEvent event) {
	// Only a left-click on a block cancels. Clicks in the air keep the copy waiting.
	if (event.getAction() != Action.LEFT_CLICK_BLOCK)
	    return;
	Player player = event.getPlayer();
	CMIArmorStandEdit edit = plugin.getArmorStandManager().getEditor(player);
	if (edit == null || edit.getCopy() == null)
	    return;
	plugin.getArmorStandManager().removeEditor(player);
	event.setCancelled(true);
	CMILC.info(armorstand.class, player, "canceled");
    }
}
