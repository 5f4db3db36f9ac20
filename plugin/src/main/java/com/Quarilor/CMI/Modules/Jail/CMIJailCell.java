package com.Quarilor.CMI.Modules.Jail;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * One cell of a jail: where its prisoners stand.
 */
public class CMIJailCell {

    private final int id;
    private final CMIJail jail;
    private final String worldName;
    private final double x, y, z;
    private final float yaw, pitch;

    public CMIJailCell(CMIJail jail, int id, String worldName, double x, double y, double z, float yaw, float pitch) {
	this.jail = jail;
	this.id = id;
	this.worldName = worldName;
	this.x = x;
	this.y = y;
	this.z = z;
	this.yaw = yaw;
	this.pitch = pitch;
    }

    /**
     * Reads a cell written as world;x;y;z[;yaw;pitch]; null when the text is no location.
     */
    public static CMIJailCell fromString(CMIJail jail, int id, String text) {
	if (text == null)
	    return null;
	String[] split = text.split(";");
	if (split.length < 4)
	    return null;
	try {
	    float yaw = split.length > 4 ? Float.parseFloat(split[4]) : 0F;
	    float pitch = split.length > 5 ? Float.parseFloat(split[5]) : 0F;
	    return new CMIJailCell(jail, id, split[0], Double.parseDouble(split[1]), Double.parseDouble(split[2]), Double.parseDouble(split[3]), yaw, pitch);
	} catch (NumberFormatException e) {
	    return null;
	}
    }

    public int getId() {
	return id;
    }

    public CMIJail getJail() {
	return jail;
    }

    /**
     * The cell's location, or null while its world is not loaded.
     */
    public Location getLocation() {
	World world = Bukkit.getWorld(worldName);
	return world == null ? null : new Location(world, x, y, z, yaw, pitch);
    }

    /**
     * The users jailed in this cell now, from the users' own jail records.
     */
    public Set<UUID> getJailed() {
	Set<UUID> jailed = new LinkedHashSet<UUID>();
	for (CMIUser one : CMI.getInstance().getPlayerManager().getAllUsers().values()) {
	    if (one.isJailed() && one.getCell() == this)
		jailed.add(one.getUniqueId());
	}
	return jailed;
    }

    public boolean isFree() {
	return getJailed().isEmpty();
    }
}
