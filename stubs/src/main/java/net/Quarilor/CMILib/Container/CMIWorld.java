// Replacement of the maker's library: world helpers.
package net.Quarilor.CMILib.Container;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldBorder;

public class CMIWorld {

    /** The world by name (case does not matter); null when there is none. */
    public static World getWorld(String name) {
	if (name == null || Bukkit.getServer() == null)
	    return null;
	World world = Bukkit.getWorld(name);
	if (world != null)
	    return world;
	for (World one : Bukkit.getWorlds()) {
	    if (one.getName().equalsIgnoreCase(name))
		return one;
	}
	return null;
    }

    /** The lowest block height of the world (0 without a world). */
    public static int getMinHeight(World world) {
	return world == null ? 0 : world.getMinHeight();
    }

    /** The height limit of the world (256 without a world). */
    public static int getMaxHeight(World world) {
	return world == null ? 256 : world.getMaxHeight();
    }

    /** True when the location is inside its world's border. */
    public static boolean insideWorldBorder(Location loc) {
	if (loc == null || loc.getWorld() == null)
	    return false;
	WorldBorder border = loc.getWorld().getWorldBorder();
	return border == null || border.isInside(loc);
    }
}
