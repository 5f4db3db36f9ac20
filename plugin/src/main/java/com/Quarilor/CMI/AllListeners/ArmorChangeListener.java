/*
 * Turns each way a player's armour can change into one CMIArmorChangeEvent, raised through fire.
 * When a listener cancels that event, the Bukkit event behind it is cancelled too. getType sorts
 * items into slots by material name, getTypeBySlot maps the player-inventory slot numbers 36 to
 * 39, and getWorn reads the piece currently worn. The handlers combine these to decide whether a
 * click, drag, right click, break or death really touches armour before they fire. Clicks and
 * drags are only checked in the player's own inventory view. The break and death handlers run at
 * MONITOR and only report, ignoring the result of fire.
 */
package com.Quarilor.CMI.AllListeners;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.events.CMIArmorChangeEvent;
import com.Quarilor.CMI.events.CMIArmorChangeEvent.EquipMethod;

import net.Quarilor.CMILib.Items.ArmorTypes;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Notices every change of a player's armour (clicks, drags, number keys, right-click with armour in
 * hand, broken armour, death) and announces it as a CMIArmorChangeEvent; cancelling that event
 * stops the change where the game allows it.
 */
public class ArmorChangeListener implements Listener {

    private final CMI plugin;

    public ArmorChangeListener(CMI plugin) {
	this.plugin = plugin;
    }

    /**
     * The armour slot an item goes into, or null for an item that is no armour.
     */
    public static ArmorTypes getType(ItemStack item) {
	// Null and air both count as no armour, so callers can pass stacks straight from events
	// without checking them first.
	if (item == null || item.getType() == Material.AIR)
	    return null;
	// Matching on the enum name covers every material variant without listing them. For example,
	// DIAMOND_HELMET and PLAYER_HEAD both give HELMET, ELYTRA gives CHESTPLATE, and SHIELD falls
	// through to null.
	String name = item.getType().name();
	if (name.endsWith("_HELMET") || name.endsWith("_SKULL") || name.endsWith("_HEAD") || name.equals("CARVED_PUMPKIN"))
	    return ArmorTypes.HELMET;
	if (name.endsWith("_CHESTPLATE") || name.equals("ELYTRA"))
	    return ArmorTypes.CHESTPLATE;
	if (name.endsWith("_LEGGINGS"))
	    return ArmorTypes.LEGGINGS;
	if (name.endsWith("_BOOTS"))
	    return ArmorTypes.BOOTS;
	return null;
    }

    /**
     * The armour type of a player inventory slot number (36 boots … 39 helmet), or null.
     */
    private static ArmorTypes getTypeBySlot(int slot) {
	// These are PlayerInventory indexes as InventoryClickEvent.getSlot reports them; they are not
	// the raw view slots used in onInventoryDrag.
	switch (slot) {
	case 39:
	    return ArmorTypes.HELMET;
	case 38:
	    return ArmorTypes.CHESTPLATE;
	case 37:
	    return ArmorTypes.LEGGINGS;
	case 36:
	    return ArmorTypes.BOOTS;
	default:
	    return null;
	}
    }

    /**
     * Any type other than the first three falls through to boots, so callers must pass a non-null
     * type.
     */
    private static ItemStack getWorn(PlayerInventory inv, ArmorTypes type) {
	if (type == ArmorTypes.HELMET)
	    return inv.getHelmet();
	if (type == ArmorTypes.CHESTPLATE)
	    return inv.getChestplate();
	if (type == ArmorTypes.LEGGINGS)
	    return inv.getLeggings();
	return inv.getBoots();
    }

    /**
     * Treats an air stack like null, so that fire never hands an air item to listeners.
     */
    private static boolean isEmpty(ItemStack item) {
	return item == null || item.getType() == Material.AIR;
    }

    /**
     * Fires the change event; true when a listener cancelled it.
     */
    static boolean fire(Player player, EquipMethod method, ArmorTypes type, ItemStack oldArmor, ItemStack newArmor) {
	// Empty items are passed on as null, so listeners only test for null. For example, taking a
	// helmet off gives oldArmor the helmet and newArmor null.
	CMIArmorChangeEvent event = new CMIArmorChangeEvent(player, method, type, isEmpty(oldArmor) ? null : oldArmor, isEmpty(newArmor) ? null : newArmor);
	// callEvent runs every listener before it returns, so isCancelled reads their final decision.
	Bukkit.getPluginManager().callEvent(event);
	return event.isCancelled();
    }

    /**
     * HIGHEST with ignoreCancelled means the change is only announced when no earlier handler has
     * already blocked the click.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
	if (!(event.getWhoClicked() instanceof Player))
	    return;
	Player player = (Player) event.getWhoClicked();
	// Clicks in a chest or any other top inventory cannot touch the armour slots, so they are left
	// alone.
	if (event.getClickedInventory() == null || !(event.getClickedInventory() instanceof PlayerInventory))
	    return;
	// CRAFTING is the view of the player's own inventory. While another window is open, a shift
	// click moves items into that window rather than onto the body.
	if (event.getView().getType() != InventoryType.CRAFTING && event.getView().getType() != InventoryType.CREATIVE)
	    return;
	PlayerInventory inv = player.getInventory();

	// A shift click on an armour slot takes that piece off. From any other slot, it puts an armour
	// item on only when the matching slot is empty; the getWorn check mirrors the game, which does
	// not equip over a worn piece.
	if (event.isShiftClick()) {
	    ItemStack current = event.getCurrentItem();
	    if (isEmpty(current))
		return;
	    if (event.getSlotType() == InventoryType.SlotType.ARMOR) {
		// Taking a piece off into the inventory
		ArmorTypes type = getTypeBySlot(event.getSlot());
		if (type != null && fire(player, EquipMethod.SHIFT_CLICK, type, current, null))
		    event.setCancelled(true);
		return;
	    }
	    ArmorTypes type = getType(current);
	    if (type != null && isEmpty(getWorn(inv, type)) && fire(player, EquipMethod.SHIFT_CLICK, type, null, current))
		event.setCancelled(true);
	    return;
	}

	// Without shift, a click only changes armour when it lands on an armour slot itself.
	if (event.getSlotType() != InventoryType.SlotType.ARMOR)
	    return;
	ArmorTypes type = getTypeBySlot(event.getSlot());
	if (type == null)
	    return;

	// A number key swaps the armour slot with that hotbar slot. A hotbar item of another armour
	// type would be refused by the game, so that press is ignored. An empty hotbar slot means the
	// worn piece is simply taken off.
	if (event.getClick() == ClickType.NUMBER_KEY) {
	    ItemStack hotbar = inv.getItem(event.getHotbarButton());
	    if (!isEmpty(hotbar) && getType(hotbar) != type)
		return;
	    if (fire(player, EquipMethod.HOTBAR_SWAP, type, event.getCurrentItem(), hotbar))
		event.setCancelled(true);
	    return;
	}

	// A cursor item that does not fit this slot would be refused. A click with nothing on the
	// cursor and nothing in the slot changes nothing.
	ItemStack cursor = event.getCursor();
	if (!isEmpty(cursor) && getType(cursor) != type)
	    return;
	if (isEmpty(cursor) && isEmpty(event.getCurrentItem()))
	    return;
	// The current item is what leaves the slot and the cursor is what enters it. Both may be
	// non-empty when pieces are swapped.
	if (fire(player, EquipMethod.PICK_DROP, type, event.getCurrentItem(), cursor))
	    event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryDrag(InventoryDragEvent event) {
	if (!(event.getWhoClicked() instanceof Player))
	    return;
	Player player = (Player) event.getWhoClicked();
	// getOldCursor is the whole stack as it was before the drag spread it over the slots, so it
	// tells which armour is being dragged.
	ArmorTypes type = getType(event.getOldCursor());
	if (type == null || event.getRawSlots().isEmpty())
	    return;
	// Armour slots of the player's own inventory view are raw slots 5 (helmet) to 8 (boots)
	int raw = 5 + (type == ArmorTypes.HELMET ? 0 : type == ArmorTypes.CHESTPLATE ? 1 : type == ArmorTypes.LEGGINGS ? 2 : 3);
	// Outside the crafting view the same raw numbers point into another inventory, so only that
	// view is checked.
	if (event.getView().getType() != InventoryType.CRAFTING || !event.getRawSlots().contains(raw))
	    return;
	if (fire(player, EquipMethod.DRAG, type, null, event.getOldCursor()))
	    event.setCancelled(true);
    }

    /**
     * This handler has no ignoreCancelled, so right clicks that are already marked cancelled are
     * checked too.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onRightClick(PlayerInteractEvent event) {
	if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK)
	    return;
	ItemStack item = event.getItem();
	ArmorTypes type = getType(item);
	// Only true helmets are put on by a right click. Heads, skulls and the carved pumpkin count as
	// helmets in getType but are skipped here. A null item is stopped by the type check before
	// item is read.
	if (type == null || type == ArmorTypes.HELMET && !item.getType().name().endsWith("_HELMET"))
	    return;
	Player player = event.getPlayer();
	// The game only equips from the hand into an empty slot, so a right click while that slot is
	// worn is not a change.
	if (!isEmpty(getWorn(player.getInventory(), type)))
	    return;
	if (fire(player, EquipMethod.HOTBAR, type, null, item))
	    event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onBreak(PlayerItemBreakEvent event) {
	ItemStack item = event.getBrokenItem();
	ArmorTypes type = getType(item);
	if (type == null)
	    return;
	// Compares the broken item with what is worn now, so that a broken item that is not the worn
	// piece is not reported.
	ItemStack worn = getWorn(event.getPlayer().getInventory(), type);
	// Only a piece that was being worn counts
	if (worn != null && !worn.isSimilar(item) && !isEmpty(worn))
	    return;
	// Reported both when the slot still holds a similar item and when it is already empty. The
	// result of fire is not used here, since this handler runs at MONITOR.
	fire(event.getPlayer(), EquipMethod.BROKE, type, item, null);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
	// With keepInventory the armour stays on, so nothing is announced.
	if (event.getKeepInventory())
	    return;
	Player player = event.getEntity();
	// Free armour slots come back as null or air, and getType turns those into null so they are
	// skipped. Each worn piece gets its own DEATH event.
	for (ItemStack one : player.getInventory().getArmorContents()) {
	    ArmorTypes type = getType(one);
	    if (type != null)
		fire(player, EquipMethod.DEATH, type, one, null);
	}
    }
}
