/*
 * Turns a plain minecart into a chest, furnace, hopper or TNT minecart when a player clicks it
 * with that block. The handler filters the click, checks a permission for the held block, then
 * fires a VehicleDestroyEvent so other listeners can veto the change. If nothing stops it, the old
 * cart is removed, one block is taken from the player's main hand, and a new cart spawns at the
 * same spot with the old cart's name, glow, gravity, velocity, age and fire state.
 */
package com.Quarilor.CMI.AllListeners;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;

import net.Quarilor.CMILib.Entities.CMIEntityType;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerListeners1_8 implements Listener {
    private CMI plugin;

    public PlayerListeners1_8(CMI plugin) {
        this.plugin = plugin;
    }

    // Sneak right-clicking an empty minecart with a chest, furnace, hopper or TNT
    // replaces it with the matching minecart type.
    @EventHandler(priority = EventPriority.HIGHEST)
    public void PlayerInteractMinecart(PlayerInteractAtEntityEvent event) {

	// Runs at HIGHEST priority, so a cancellation made by an earlier listener stops the conversion
	// here.
	if (event.isCancelled())
	    return;

	Entity rightclicked = event.getRightClicked();
	if (rightclicked == null)
	    return;

	// On versions above 1.8 R3 only the main-hand event goes on, so one click converts once. Any
	// exception from the version check or getHand is ignored and processing continues.
	try {
	    if (Version.isCurrentHigher(Version.v1_8_R3) && event.getHand() != EquipmentSlot.HAND)
		return;
	} catch (Exception e1) {
	}

	// Only plain minecarts pass; carts that already carry a block have other entity types.
	if (!rightclicked.getType().equals(EntityType.MINECART))
	    return;

	Player player = event.getPlayer();

	if (!player.isSneaking())
	    return;

	CMIUser user = plugin.getPlayerManager().getUser(player);
	if (user == null)
	    return;

	ItemStack is = user.getItemInHand();
	if (is == null || is.getType().equals(Material.AIR))
	    return;

	Minecart cart = (Minecart) rightclicked;

	// An occupied cart is left unchanged. If the passenger lookup fails, the stack trace is
	// printed and nothing happens.
	try {
	    if (cart.getPassenger() != null)
		return;
	} catch (Exception | NoSuchMethodError e) {
	    e.printStackTrace();
	    return;
	}

	Location loc = cart.getLocation();

	Entity ent = null;

	switch (is.getType()) {
	case CHEST:
	case FURNACE:
	case HOPPER:
	case TNT:
	    // The permission argument is the lowercased material name, so TNT gives "tnt".
	    if (!PermissionsManager.CMIPerm.minecart_change_$1.hasPermission(player, true, is.getType().name().toLowerCase()))
		return;
	    break;
	default:
	    return;
	}

	// Destroy event names the player as attacker and fires before anything is removed, so a cancel
	// leaves the cart and item intact.
	VehicleDestroyEvent vevent = new VehicleDestroyEvent(cart, player);
	Bukkit.getPluginManager().callEvent(vevent);
	if (vevent.isCancelled())
	    return;

	switch (is.getType()) {
	case CHEST:
	    cart.remove();
	    user.getInventory().removeItemFromMainHand(new ItemStack(Material.CHEST));
	    ent = loc.getWorld().spawnEntity(loc.clone(), CMIEntityType.CHEST_MINECART.getType());
	    break;
	case FURNACE:
	    cart.remove();
	    user.getInventory().removeItemFromMainHand(new ItemStack(Material.FURNACE));
	    ent = loc.getWorld().spawnEntity(loc.clone(), CMIEntityType.FURNACE_MINECART.getType());
	    break;
	case HOPPER:
	    cart.remove();
	    user.getInventory().removeItemFromMainHand(new ItemStack(Material.HOPPER));
	    ent = loc.getWorld().spawnEntity(loc.clone(), CMIEntityType.HOPPER_MINECART.getType());
	    break;
	case TNT:
	    cart.remove();
	    user.getInventory().removeItemFromMainHand(new ItemStack(Material.TNT));
	    ent = loc.getWorld().spawnEntity(loc.clone(), CMIEntityType.TNT_MINECART.getType());
	    break;
	default:
	    break;
	}

	if (ent == null)
	    return;

	ent.teleport(loc);
	ent.setCustomName(cart.getCustomName());
	ent.setCustomNameVisible(cart.isCustomNameVisible());

	// Glow and gravity copies sit in try blocks because these methods may be missing on older
	// servers; failures are skipped.
	try {
	    ent.setGlowing(cart.isGlowing());
	} catch (Exception | NoSuchMethodError e) {
	}

	try {
	    ent.setGravity(cart.hasGravity());
	} catch (Exception | NoSuchMethodError e) {
	}

	// Copying velocity keeps a moving cart moving; ticks lived and fire ticks carry over age and
	// burning.
	ent.setVelocity(cart.getVelocity());
	ent.setTicksLived(cart.getTicksLived());
	ent.setFireTicks(cart.getFireTicks());

    }

}
