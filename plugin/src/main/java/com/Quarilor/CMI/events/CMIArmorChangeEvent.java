package com.Quarilor.CMI.events;

import net.Quarilor.CMILib.Items.ArmorTypes;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Fired when a piece of a player's armour changes: put on, taken off or swapped.
 */
public class CMIArmorChangeEvent extends Event implements Cancellable {

    /**
     * How the armour changed.
     */
    public enum EquipMethod {
	/** Shift-click between inventory and armour slot. */
	SHIFT_CLICK,
	/** Dragged into an armour slot. */
	DRAG,
	/** Picked up from or dropped into an armour slot. */
	PICK_DROP,
	/** Right-click with armour in hand. */
	HOTBAR,
	/** Number key swap with an armour slot. */
	HOTBAR_SWAP,
	/** Put on by a dispenser. */
	DISPENSER,
	/** The armour broke. */
	BROKE,
	/** The player died. */
	DEATH;
    }

    private static final HandlerList handlers = new HandlerList();
    private final Player player;
    private final EquipMethod method;
    private final ArmorTypes type;
    private final ItemStack oldArmor;
    private ItemStack newArmor;
    private boolean cancelled = false;

    public CMIArmorChangeEvent(Player player, EquipMethod method, ArmorTypes type, ItemStack oldArmor, ItemStack newArmor) {
	this.player = player;
	this.method = method;
	this.type = type;
	this.oldArmor = oldArmor;
	this.newArmor = newArmor;
    }

    public Player getPlayer() {
	return player;
    }

    public EquipMethod getMethod() {
	return method;
    }

    public ArmorTypes getType() {
	return type;
    }

    public ItemStack getOldArmorPiece() {
	return oldArmor;
    }

    public ItemStack getNewArmorPiece() {
	return newArmor;
    }

    @Override
    public boolean isCancelled() {
	return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
	this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
	return handlers;
    }

    public static HandlerList getHandlerList() {
	return handlers;
    }
}
