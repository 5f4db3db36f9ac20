/*
 * Listens for Bukkit inventory, interaction and spawn events around armor stands and passes the
 * work on to the armor stand manager. Clicks and drags inside an open armor stand editor GUI
 * trigger a delayed updateitems command. A sneaking right-click opens the editor, and a
 * right-click on an entity already being edited is cancelled with a message. A freshly placed
 * stand takes the placing player's template and may get arms one tick later. A plain right-click
 * on a stand with arms moves single items between the player's hand and the stand's off hand.
 */
package com.Quarilor.CMI.Modules.AStand;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import net.Quarilor.CMILib.GUI.CMIGui;
import net.Quarilor.CMILib.GUI.GUIManager;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.utils.VersionChecker;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.inventory.ItemStack;

public class ArmorStandListener implements Listener {

    private CMI plugin;

    public ArmorStandListener(CMI plugin) {
	this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void InventoryDragEvent(InventoryDragEvent event) {
	// The cast expects a player as the clicker; the GUI manager then decides whether this player
	// has a CMI GUI open at all.
	Player player = (Player) event.getWhoClicked();

	if (!plugin.getGUIManager().isOpenedGui(player))
	    return;

	CMIGui gui = plugin.getGUIManager().getGui(player);

	if (!gui.getType().equals(GUIManager.CmiInventoryType.ArmorStandEditor))
	    return;

	// When the manager rejects the GUI, the whole drag is cancelled and no item moves.
	if (!plugin.getArmorStandManager().isOk(gui)) {
	    event.setCancelled(true);
	    return;
	}

	boolean ok = false;
	// A single editor slot among the dragged-over raw slots is enough to trigger an update.
	for (Integer slot : event.getRawSlots()) {
	    if (ArmorStandManager.armorStandEditorSlots.getBySlot(slot) != null) {
		ok = true;
		break;
	    }
	}

	if (ok && PermissionsManager.CMIPerm.command_armorstand_$1.hasPermission(player, ArmorStandManager.armorStandExtraActions.updateitems.name()))
	    Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
		@Override
		public void run() {
		    player.performCommand("cmi armorstand updateitems");
		}
	    }, 1L);
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void InventoryClickEvent(InventoryClickEvent event) {
	Player player = (Player) event.getWhoClicked();

	if (!plugin.getGUIManager().isOpenedGui(player))
	    return;

	CMIGui gui = plugin.getGUIManager().getGui(player);

	if (!gui.getType().equals(GUIManager.CmiInventoryType.ArmorStandEditor))
	    return;

	if (!plugin.getArmorStandManager().isOk(gui)) {
	    event.setCancelled(true);
	    return;
	}

	// Clicks on slots that are not editor slots go through with no update.
	if (ArmorStandManager.armorStandEditorSlots.getBySlot(event.getRawSlot()) == null)
	    return;

	if (PermissionsManager.CMIPerm.command_armorstand_$1.hasPermission(player, ArmorStandManager.armorStandExtraActions.updateitems.name()))
	    Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
		@Override
		public void run() {
		    player.performCommand("cmi armorstand updateitems");
		}
	    }, 1L);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void PlayerInteractAtEntityEvent(PlayerInteractAtEntityEvent event) {

	if (event.isCancelled())
	    return;

	Entity rightClicked = event.getRightClicked();
	Player player = event.getPlayer();

	// Only sneaking right-clicks go on to open the editor; plain ones are left to editorCheck and
	// vanillaBugFix.
	if (!player.isSneaking())
	    return;

	if (this.plugin.getArmorStandManager().isBeingEdited(rightClicked.getUniqueId())) {

	    this.plugin.info("armorstand", player, "cantClick");
	    event.setCancelled(true);
	    return;
	}

	// The event is cancelled only when openEditor reports success, so a failed open leaves the
	// normal interaction alone.
	if (PermissionsManager.CMIPerm.command_$1.hasPermission(player, "armorstand"))
	    if (this.plugin.getArmorStandManager().openEditor(player, rightClicked, false))
		event.setCancelled(true);

    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void editorCheck(PlayerInteractAtEntityEvent event) {
	if (event.isCancelled())
	    return;

	Entity rightClicked = event.getRightClicked();
	Player player = event.getPlayer();

	if (this.plugin.getArmorStandManager().isBeingEdited(rightClicked.getUniqueId())) {
	    this.plugin.info("armorstand", player, "cantClick");
	    event.setCancelled(true);
	}
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void armorStandSpawnEvent(CreatureSpawnEvent event) {

	if (!event.getSpawnReason().equals(CreatureSpawnEvent.SpawnReason.DEFAULT))
	    return;

	if (!event.getEntity().getType().name().equals("ARMOR_STAND"))
	    return;

	// Find the closest nearby player holding an armor stand
	Player p = null;
	// The starting 10 is never compared: the first player holding a stand is taken because p is
	// still null.
	Double dist = 10D;
	// Candidates come from within 3 blocks of the spawn point, and a player counts only if either
	// hand holds an armor stand item.
	for (Player pl : plugin.getUtilManager().getPlayersFromRangeForCounter(event.getLocation(), 3, true)) {

	    CMIUser u = plugin.getPlayerManager().getUser(pl);
	    ItemStack item = u.getItemInHand();
	    ItemStack secItem = u.getItemInOffHand();

	    if (!(item != null && item.getType().equals(Material.ARMOR_STAND)) && !(secItem != null && secItem.getType().equals(Material.ARMOR_STAND)))
		continue;

	    // A player is taken when their distance is not greater than the best so far, so on a tie
	    // the later player in the list wins.
	    if (p == null || !(dist < event.getEntity().getLocation().distance(pl.getLocation()))) {
		dist = event.getEntity().getLocation().distance(pl.getLocation());
		p = pl;
	    }
	}

	// Copied into a final local so the delayed task can read it.
	final Player nearestPlayer = p;

	// A stand placed from a template item takes the template
	ArmorStandSave template = p == null ? null : plugin.getArmorStandManager().getTemplate(p);
	// The template is applied at once, during the spawn event, while the arms check waits a tick.
	if (template != null)
	    template.apply((ArmorStand) event.getEntity());

	// On the next tick, arms are added only if the placer looks at a non-air block within 5
	// blocks, the nearest armor stand within 2 of that block's center is this stand, and the
	// placer holds the armorstand_hands permission.
	Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
	    public void run() {
		if (nearestPlayer == null)
		    return;

		Block block = plugin.getUtilManager().getTargetBlock(nearestPlayer, 5);
		if (block == null || block.getType().equals(Material.AIR))
		    return;

		Entity e = plugin.getUtilManager().getClosestEntity(block.getLocation().clone().add(0.5, 0.5, 0.5), 2, EntityType.ARMOR_STAND);
		if (e == null)
		    return;

		if (!e.equals(event.getEntity()))
		    return;

		if (!PermissionsManager.CMIPerm.armorstand_hands.hasPermission(nearestPlayer))
		    return;

		((ArmorStand) event.getEntity()).setArms(true);
	    }
	}, 1);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void vanillaBugFix(PlayerInteractAtEntityEvent event) {
	if (event.isCancelled())
	    return;

	Entity rightClicked = event.getRightClicked();

	if (!rightClicked.getType().name().equals("ARMOR_STAND"))
	    return;

	Player player = event.getPlayer();

	if (this.plugin.getArmorStandManager().isBeingEdited(rightClicked.getUniqueId())) {
	    this.plugin.info("armorstand", player, "cantClick");
	    event.setCancelled(true);
	    return;
	}

	// Sneaking clicks belong to the editor handler, so only plain clicks swap items here.
	if (player.isSneaking())
	    return;

	ArmorStand as = (ArmorStand) event.getRightClicked();

	if (!as.hasArms())
	    return;

	if (!PermissionsManager.CMIPerm.armorstand_offhand.hasPermission(player))
	    return;

	ItemStack item = plugin.getPlayerManager().getUser(player).getItemInHand();

	// Off hands came after 1.8, so servers at that version or older skip both swaps.
	if (CMI.getInstance().getVersionCheckManager().getVersion().isHigher(VersionChecker.Version.v1_8_R3)) {
	    LivingEntity entity = ((LivingEntity) rightClicked);

	    if (entity.getEquipment().getItemInHand() != null && !entity.getEquipment().getItemInHand().getType().equals(Material.AIR)) {

		// First case: the stand holds something in its main hand, the player holds an item, and
		// the stand's off hand is empty, so one of the player's items goes into the off hand.
		if (item != null && !item.getType().equals(Material.AIR)
		    && (entity.getEquipment().getItemInOffHand() == null || entity.getEquipment().getItemInOffHand().getType().equals(Material.AIR))) {
		    
		    ItemStack _item = item.clone();
		    if(_item.getAmount() > 1) {
			_item.setAmount(1);
		    }
		    
		    entity.getEquipment().setItemInOffHand(_item);
		    
		    // With 16 torches the stand gets 1 and the player keeps 15; with a single item, null
		    // clears the player's hand.
		    ItemStack c = item.clone();
		    if(c.getAmount() > 1)
			c.setAmount(item.getAmount() - 1);
		    
		    plugin.getNMS().setItemInMainHand(player, item.getAmount() > 1 ? c : null);
		    event.setCancelled(true);
		}

	    }

	    // Second case takes the item back when the stand's main hand and the player's hand are
	    // empty and the stand's off hand is filled. It can't also run after the first case,
	    // because there the stand's main hand was not empty.
	    if ((entity.getEquipment().getItemInHand() == null || entity.getEquipment().getItemInHand().getType().equals(Material.AIR))
		&& (item == null || item.getType().equals(Material.AIR))
		&& (entity.getEquipment().getItemInOffHand() != null && !entity.getEquipment().getItemInOffHand().getType().equals(Material.AIR))) {
		plugin.getNMS().setItemInMainHand(player, entity.getEquipment().getItemInOffHand().clone());
		entity.getEquipment().setItemInOffHand(null);
		event.setCancelled(true);
	    }
	}

    }
}
