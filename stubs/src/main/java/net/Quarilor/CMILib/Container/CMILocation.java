// Replacement of the maker's library: a location that also remembers its world by name.
package net.Quarilor.CMILib.Container;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * A location whose world may not be loaded (yet): the world name is kept and the world looked up when asked for.
 * The text form is "world;x;y;z[;yaw;pitch]" (':' or ',' may separate as well).
 */
public class CMILocation extends Location {

    private String worldName;

    public CMILocation(World world, double x, double y, double z) {
	this(world, x, y, z, 0F, 0F);
    }

    public CMILocation(World world, double x, double y, double z, float yaw, float pitch) {
	super(world, x, y, z, yaw, pitch);
	this.worldName = world == null ? null : world.getName();
    }

    public CMILocation(String worldName, double x, double y, double z) {
	this(worldName, x, y, z, 0F, 0F);
    }

    public CMILocation(String worldName, double x, double y, double z, float yaw, float pitch) {
	super(worldName == null ? null : CMIWorld.getWorld(worldName), x, y, z, yaw, pitch);
	this.worldName = worldName;
    }

    public CMILocation(Location loc) {
	this(loc.getWorld(), loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
    }

    /** The world, looked up by name when it was not loaded before. */
    @Override
    public World getWorld() {
	World world = super.getWorld();
	if (world == null && worldName != null && Bukkit.getServer() != null) {
	    world = CMIWorld.getWorld(worldName);
	    if (world != null)
		super.setWorld(world);
	}
	return world;
    }

    @Override
    public void setWorld(World world) {
	super.setWorld(world);
	this.worldName = world == null ? null : world.getName();
    }

    public String getWorldName() {
	return worldName;
    }

    /** True when the world is loaded. */
    public boolean isValid() {
	return getWorld() != null;
    }

    /** Reads "world;x;y;z[;yaw;pitch]"; null when the text is no location. */
    public static CMILocation fromString(String text) {
	if (text == null)
	    return null;
	String t = text.trim();
	String sep = t.contains(";") ? ";" : t.contains(":") ? ":" : ",";
	String[] split = t.split(sep);
	if (split.length < 4)
	    return null;
	try {
	    double x = Double.parseDouble(split[1]);
	    double y = Double.parseDouble(split[2]);
	    double z = Double.parseDouble(split[3]);
	    float yaw = split.length > 4 ? Float.parseFloat(split[4]) : 0F;
	    float pitch = split.length > 5 ? Float.parseFloat(split[5]) : 0F;
	    if (split[0].isEmpty())
		return null;
	    return new CMILocation(split[0], x, y, z, yaw, pitch);
	} catch (NumberFormatException e) {
	    return null;
	}
    }

    /** "world;x;y;z;yaw;pitch" with up to 3 decimals, as fromString reads it. */
    public static String toString(Location loc) {
	if (loc == null)
	    return null;
	DecimalFormat df = new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.ROOT));
	String world = loc instanceof CMILocation ? ((CMILocation) loc).getWorldName() : loc.getWorld() == null ? "" : loc.getWorld().getName();
	return world + ";" + df.format(loc.getX()) + ";" + df.format(loc.getY()) + ";" + df.format(loc.getZ()) + ";" + df.format(loc.getYaw()) + ";" + df.format(loc.getPitch());
    }

    /** As {@link #toString(Location)}; with blockCoords "world;x;y;z" of the block (whole numbers). */
    public static String toString(Location loc, boolean blockCoords) {
	if (loc == null || !blockCoords)
	    return toString(loc);
	String world = loc instanceof CMILocation ? ((CMILocation) loc).getWorldName() : loc.getWorld() == null ? "" : loc.getWorld().getName();
	return world + ";" + loc.getBlockX() + ";" + loc.getBlockY() + ";" + loc.getBlockZ();
    }

    /** Reads what {@link #serialize()} wrote (a saved settings file); the world may be loaded later. */
    public static CMILocation deserialize(java.util.Map<String, Object> args) {
	return new CMILocation(args.containsKey("world") ? String.valueOf(args.get("world")) : null, num(args.get("x")), num(args.get("y")), num(args.get("z")),
	    (float) num(args.get("yaw")), (float) num(args.get("pitch")));
    }

    private static double num(Object o) {
	return o instanceof Number ? ((Number) o).doubleValue() : 0D;
    }

    @Override
    public CMILocation clone() {
	CMILocation l = new CMILocation(getWorldName(), getX(), getY(), getZ(), getYaw(), getPitch());
	if (super.getWorld() != null)
	    l.setWorld(super.getWorld());
	return l;
    }

    @Override
    public CMILocation add(double x, double y, double z) {
	super.add(x, y, z);
	return this;
    }

    /** A plain server location at the same place. */
    public Location getBukkitLoc() {
	return new Location(getWorld(), getX(), getY(), getZ(), getYaw(), getPitch());
    }

    /** The distance between two locations; across worlds, Double.MAX_VALUE. */
    public static double getDistance(Location loc1, Location loc2) {
	if (loc1 == null || loc2 == null)
	    return Double.MAX_VALUE;
	if (loc1.getWorld() != loc2.getWorld() && (loc1.getWorld() == null || loc2.getWorld() == null || !loc1.getWorld().getName().equals(loc2.getWorld().getName())))
	    return Double.MAX_VALUE;
	double dx = loc1.getX() - loc2.getX();
	double dy = loc1.getY() - loc2.getY();
	double dz = loc1.getZ() - loc2.getZ();
	return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
