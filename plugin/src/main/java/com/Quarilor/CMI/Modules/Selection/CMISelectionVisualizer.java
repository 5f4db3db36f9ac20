package com.Quarilor.CMI.Modules.Selection;

import com.Quarilor.CMI.Modules.Portals.CuboidArea;

import org.bukkit.Location;

/**
 * One player's area selection: the two corner points marked with the selection tool.
 */
public class CMISelectionVisualizer {

    private Location first = null;
    private Location second = null;

    public Location getFirst() {
	return first;
    }

    public void setFirst(Location first) {
	this.first = first == null ? null : first.clone();
    }

    public Location getSecond() {
	return second;
    }

    public void setSecond(Location second) {
	this.second = second == null ? null : second.clone();
    }

    /** The box between the two points; null until both are marked in one world. */
    public CuboidArea getSelectedCuboid() {
	if (first == null || second == null || first.getWorld() == null || !first.getWorld().equals(second.getWorld()))
	    return null;
	return new CuboidArea(first.getWorld(), first, second);
    }
}
