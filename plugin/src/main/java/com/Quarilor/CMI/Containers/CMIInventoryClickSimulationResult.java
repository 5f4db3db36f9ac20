package com.Quarilor.CMI.Containers;

import org.bukkit.inventory.Inventory;

/**
 * The top and bottom inventory contents that CMIInventoryClickSimulator predicts for a click or
 * drag (copies, not the player's own inventories).
 */
public class CMIInventoryClickSimulationResult {

    private final Inventory top;
    private final Inventory bottom;

    public CMIInventoryClickSimulationResult(Inventory top, Inventory bottom) {
	this.top = top;
	this.bottom = bottom;
    }

    public Inventory getTop() {
	return top;
    }

    public Inventory getBottom() {
	return bottom;
    }
}
