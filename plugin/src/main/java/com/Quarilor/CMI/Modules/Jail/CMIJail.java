package com.Quarilor.CMI.Modules.Jail;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;

import com.Quarilor.CMI.Modules.Portals.CuboidArea;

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
	    if (one.getJailed().contains(uuid))
		return one;
	}
	return null;
    }

    /**
     * How many users sit in the jail's cells.
     */
    public int getCountInCells() {
	int count = 0;
	for (CMIJailCell one : cells.values())
	    count += one.getJailed().size();
	return count;
    }

    /**
     * The box holding every cell of the jail (cells of a world not loaded left out).
     */
    public CuboidArea getArea() {
	Location low = null, high = null;
	for (CMIJailCell one : cells.values()) {
	    Location loc = one.getLocation();
	    if (loc == null || low != null && !loc.getWorld().equals(low.getWorld()))
		continue;
	    if (low == null) {
		low = loc.clone();
		high = loc.clone();
		continue;
	    }
	    low.setX(Math.min(low.getX(), loc.getX()));
	    low.setY(Math.min(low.getY(), loc.getY()));
	    low.setZ(Math.min(low.getZ(), loc.getZ()));
	    high.setX(Math.max(high.getX(), loc.getX()));
	    high.setY(Math.max(high.getY(), loc.getY()));
	    high.setZ(Math.max(high.getZ(), loc.getZ()));
	}
	if (low == null)
	    return new CuboidArea(new Location(null, 0, 0, 0), new Location(null, 0, 0, 0));
	return new CuboidArea(low, high);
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
