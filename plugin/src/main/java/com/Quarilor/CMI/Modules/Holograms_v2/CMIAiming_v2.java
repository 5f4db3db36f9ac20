/*
 * Keeps, per player UUID, the latest hologram that player aims at in a static concurrent map.
 * addAimAt replaces any earlier entry, and removeAimAt drops it, after which getAimAt returns
 * null. Each entry holds the hologram, the aimed world point and an optional point on the
 * hologram's plane.
 */
package com.Quarilor.CMI.Modules.Holograms_v2;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.Quarilor.CMILib.Container.CMIVector3D;

import org.bukkit.entity.Player;

/**
 * The hologram a player aims at (one per player), with the aimed point in the world, the point on
 * the hologram's plane and whether the front side is seen.
 */
public class CMIAiming_v2 {

    private static final ConcurrentHashMap<UUID, CMIAiming_v2> aims = new ConcurrentHashMap<>();

    private final CMIHologramBase_v2 aimAt;
    private final CMIVector3D globalPos;
    private final CMIVector3D localPos;
    /**
     * Starts true for each new entry. Only setFrontSide changes it, so a back-side view has to be
     * set after addAimAt.
     */
    private boolean frontSide = true;

    private CMIAiming_v2(CMIHologramBase_v2 aimAt, CMIVector3D globalPos, CMIVector3D localPos) {
        this.aimAt = aimAt;
        this.globalPos = globalPos;
        this.localPos = localPos;
    }

    public static CMIAiming_v2 getAimAt(Player player) {
        return getAimAt(player.getUniqueId());
    }

    public static CMIAiming_v2 getAimAt(UUID uuid) {
        return aims.get(uuid);
    }

    public static void removeAimAt(Player player) {
        removeAimAt(player.getUniqueId());
    }

    public static void removeAimAt(UUID uuid) {
        aims.remove(uuid);
    }

    /**
     * Leaves localPos null, so the entry has no point on the hologram's plane.
     */
    public static void addAimAt(UUID uuid, CMIHologramBase_v2 hologram, CMIVector3D globalPos) {
        addAimAt(uuid, hologram, globalPos, null);
    }

    /**
     * Replaces any earlier entry for the UUID, which also resets frontSide to true.
     */
    public static void addAimAt(UUID uuid, CMIHologramBase_v2 hologram, CMIVector3D globalPos, CMIVector3D localPos) {
        aims.put(uuid, new CMIAiming_v2(hologram, globalPos, localPos));
    }

    public CMIHologramBase_v2 getAimAt() {
        return aimAt;
    }

    public CMIVector3D getGlobalPos() {
        return globalPos;
    }

    public void setFrontSide(boolean frontSide) {
        this.frontSide = frontSide;
    }
}
