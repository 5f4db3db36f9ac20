package com.Quarilor.CMI.Modules.Jail;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;

/**
 * A jail: a name and its cells by id.
 */
public class CMIJail {

    private final String name;
    private final Map<Integer, CMIJailCell> cells = new LinkedHashMap<Integer, CMIJailCell>();

    public CMIJail(String name) {
	this.name = name;
    }

    public String getName() {
	return name;
    }

    public Map<Integer, CMIJailCell> getCells() {
	return cells;
    }

    public void addCell(CMIJailCell cell) {
	cells.put(cell.getId(), cell);
    }

    /**
     * The first cell nobody sits in, else the first cell; null for a jail without cells.
     */
    public CMIJailCell getFreeCell() {
	for (CMIJailCell one : cells.values()) {
	    if (one.isFree())
		return one;
	}
	return cells.isEmpty() ? null : cells.values().iterator().next();
    }

    /**
     * The cell holding that user, or null.
     */
    public CMIJailCell getCellOf(UUID uuid) {
	for (CMIJailCell one : cells.values()) {
	    if (uuid.equals(one.getOccupant()))
		return one;
	}
	return null;
    }

    /**
     * Where the jail is: its first cell whose world is loaded.
     */
    public Location getLocation() {
	for (CMIJailCell one : cells.values()) {
	    Location loc = one.getLocation();
	    if (loc != null)
		return loc;
	}
	return null;
    }
}
