// Replacement of the maker's library: a box between two corners in a world.
package net.Quarilor.CMILib.Container;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

/**
 * A box in one world, corners included. The corners may be given in any order.
 */
public class CMICuboidArea {

    private final World world;
    private Vector high;
    private Vector low;

    public CMICuboidArea(World world) {
	this.world = world;
    }

    public World getWorld() {
	return world;
    }

    public void setHighPoint(Vector point) {
	this.high = point == null ? null : point.clone();
    }

    public void setLowPoint(Vector point) {
	this.low = point == null ? null : point.clone();
    }

    /** True when the location is in this world and within both corners. */
    public boolean containsLoc(Location loc) {
	if (loc == null || high == null || low == null)
	    return false;
	if (world != null && loc.getWorld() != null && !world.getName().equals(loc.getWorld().getName()))
	    return false;
	return within(loc.getX(), low.getX(), high.getX()) && within(loc.getY(), low.getY(), high.getY()) && within(loc.getZ(), low.getZ(), high.getZ());
    }

    private static boolean within(double v, double a, double b) {
	return v >= Math.min(a, b) && v <= Math.max(a, b);
    }
}
