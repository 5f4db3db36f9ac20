package com.Quarilor.CMI.Modules.Teleportations;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

/**
 * A teleport destination found off the main thread: the world, a position (null while none was
 * found), the facing and the kind of teleport.
 */
public class CMITeleportLocation {

    private final World world;
    private Vector position = null;
    private float yaw = 0F;
    private float pitch = 0F;
    private CMITeleportType type = null;

    public CMITeleportLocation(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }

    public Vector getPosition() {
        return position;
    }

    public CMITeleportLocation setPosition(Vector position) {
        this.position = position;
        return this;
    }

    public float getYaw() {
        return yaw;
    }

    public CMITeleportLocation setYaw(float yaw) {
        this.yaw = yaw;
        return this;
    }

    public float getPitch() {
        return pitch;
    }

    public CMITeleportLocation setPitch(float pitch) {
        this.pitch = pitch;
        return this;
    }

    public CMITeleportType getType() {
        return type;
    }

    public CMITeleportLocation setType(CMITeleportType type) {
        this.type = type;
        return this;
    }

    /**
     * The destination as a location, or null while there is no position.
     */
    public Location getLocation() {
        if (position == null)
            return null;
        return new Location(world, position.getX(), position.getY(), position.getZ(), yaw, pitch);
    }
}
