/*
 * Reports a dispenser putting armour onto a player through ArmorChangeListener.fire with method
 * DISPENSER, and cancels the dispense when that event is cancelled. Non-player targets and
 * non-armour items are ignored.
 */
package com.Quarilor.CMI.AllListeners;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.events.CMIArmorChangeEvent.EquipMethod;

import net.Quarilor.CMILib.Items.ArmorTypes;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockDispenseArmorEvent;

/**
 * Armour a dispenser puts on a player (servers from 1.9 on), announced like the other armour
 * changes.
 */
public class ArmorChangeListener1_9 implements Listener {

    private final CMI plugin;

    public ArmorChangeListener1_9(CMI plugin) {
	this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDispense(BlockDispenseArmorEvent event) {
	if (!(event.getTargetEntity() instanceof Player))
	    return;
	// Uses the same name-based sorting as the main listener, so both classify items alike.
	ArmorTypes type = ArmorChangeListener.getType(event.getItem());
	if (type == null)
	    return;
	if (ArmorChangeListener.fire((Player) event.getTargetEntity(), EquipMethod.DISPENSER, type, null, event.getItem()))
	    event.setCancelled(true);
    }
}
