package com.Quarilor.CMI.Containers;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Events the plug-in makes on a player's behalf, for the caller to fire so protection plug-ins can
 * refuse a change.
 */
public class CMIEvent {

    /**
     * The event the player placing the sign there anew would fire: what an edit of the sign's text
     * is checked with, so protection plug-ins can refuse it.
     */
    public static BlockPlaceEvent createSignEvent(Block block, org.bukkit.block.Sign sign, Player player) {
	return new BlockPlaceEvent(block, sign, block, player.getInventory().getItemInMainHand(), player, true, EquipmentSlot.HAND);
    }

    /** The event the player placing the block there with the held item would fire. */
    public static BlockPlaceEvent placeBlockEvent(Block block, Player player) {
	return new BlockPlaceEvent(block, block.getState(), block, player.getInventory().getItemInMainHand(), player, true, EquipmentSlot.HAND);
    }
}
