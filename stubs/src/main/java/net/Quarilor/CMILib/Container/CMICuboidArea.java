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

    /** The box between two corners; the world is the first corner's. */
    public CMICuboidArea(Location a, Location b) {
	this(a.getWorld());
	setLowPoint(a.toVector());
	setHighPoint(b.toVector());
    }

    /** Every chunk the box touches. */
    public java.util.List<CMIChunkReference> getChunks() {
	java.util.List<CMIChunkReference> list = new java.util.ArrayList<>();
	Location lo = getLowLoc();
	Location hi = getHighLoc();
	if (lo == null)
	    return list;
	for (int x = lo.getBlockX() >> 4; x <= hi.getBlockX() >> 4; x++)
	    for (int z = lo.getBlockZ() >> 4; z <= hi.getBlockZ() >> 4; z++)
		list.add(new CMIChunkReference(x, z));
	return list;
    }

    /** The middle of the box, null until both corners are set. */
    public Location getMiddlePoint() {
	Location lo = getLowLoc();
	Location hi = getHighLoc();
	if (lo == null)
	    return null;
	return new Location(world, (lo.getX() + hi.getX()) / 2D, (lo.getY() + hi.getY()) / 2D, (lo.getZ() + hi.getZ()) / 2D);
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

    /** The corner with the smallest coordinates, null until both corners are set. */
    public Location getLowLoc() {
	if (high == null || low == null)
	    return null;
	return new Location(world, Math.min(low.getX(), high.getX()), Math.min(low.getY(), high.getY()), Math.min(low.getZ(), high.getZ()));
    }

    /** The corner with the largest coordinates, null until both corners are set. */
    public Location getHighLoc() {
	if (high == null || low == null)
	    return null;
	return new Location(world, Math.max(low.getX(), high.getX()), Math.max(low.getY(), high.getY()), Math.max(low.getZ(), high.getZ()));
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
