/*
 * Tracks, per player, which hologram, line, line portion and horizontal fraction the player is
 * hovering over, plus a fake entity record. Instances live in a static concurrent map keyed by
 * UUID, created on first getData and dropped by removeData. A hover fraction of -1 means no
 * position. The part-based methods split the 0..1 range by the line object's part count, so that
 * object must be set first.
 */
package com.Quarilor.CMI.Modules.Holograms_v2;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.Quarilor.CMILib.Logs.CMIDebug;

import org.bukkit.entity.Player;

public class CMIHologramHoverData {

    private static ConcurrentHashMap<UUID, CMIHologramHoverData> userData = new ConcurrentHashMap<>();

    public synchronized static CMIHologramHoverData getData(Player player) {
        return getData(player.getUniqueId());
    }

    public synchronized static CMIHologramHoverData getData(UUID uuid) {
        // computeIfAbsent keeps a single instance per UUID even when several threads ask at once.
        return CMIHologramHoverData.userData.computeIfAbsent(uuid, (key) -> {
            return new CMIHologramHoverData();
        });
    }

    protected synchronized static CMIHologramHoverData removeData(UUID uuid) {
        return CMIHologramHoverData.userData.remove(uuid);
    }

    private double hovering = -1;
    private int hoveringLine = -1;
    private CMIHologram_v2 hoveringHologram = null;
    private CMIHologramLine_v2 hoveringLineObject = null;
    private CMIHologramLinePortion hoveringLinePortion = null;
    private FakeEntityInfo fakeInfo = null;

    public int getHoverParts() {
        // Throws NullPointerException until a non-null line object has been set.
        return hoveringLineObject.getParts();
    }

    public boolean hoveringLeftSide() {
        // The -1 "no position" value also counts as the left side.
        if (hovering <= 0.5)
            return true;
        return false;
    }

    public boolean isChangeInHoverPart(double position) {
        if (hovering != position)
            return true;
        return false;
    }

    public boolean hoveringPart(double position) {
        // A line with one part (or fewer) matches any position in 0..1, whatever is hovered.
        if (getHoverParts() <= 1) {
            if (position >= 0D && position <= 1D)
                return true;
            return false;
        }

        if (hovering < 0)
            return false;

        double partSize = 1D / getHoverParts();
        // Example: 3 parts, hovering 0.7 gives index 2, start 0.667, end forced to 1.0, so 0.8
        // matches; hovering 1.0 gives index 3, clamped to 2, staying in the last part.
        double partStart = Math.min((int) (hovering / partSize), getHoverParts() - 1) * partSize;
        double partEnd = partStart + partSize;
        if ((int) (hovering / partSize) >= getHoverParts() - 1)
            partEnd = 1D;

        if (position >= partStart && position <= partEnd)
            return true;
        return false;
    }

    public double getHoveringPart() {
        return hovering;
    }

    public int getHoveringIntPart() {
        // Unclamped: hovering 1.0 over 3 parts yields 3, and -1 yields -3.
        return (int) (hovering / (1D / getHoverParts()));
    }

    public CMIHologramHoverData setHoveringPart(double hovering) {
        this.hovering = hovering;
        return this;
    }

    public int getHoveringLine() {
        return hoveringLine;
    }

    /**
     * Clears the line index and portion but keeps the fractional position.
     */
    public int getHoveringLineAndReset() {
        int line = hoveringLine;
        hoveringLine = -1;
        hoveringLinePortion = null;
        return line;
    }

    public CMIHologramHoverData resetHoverPosition() {
        setHoveringLine(-1);
        setHoveringPart(-1D);
        hoveringLinePortion = null;
        return this;
    }

    public CMIHologramHoverData setHoveringLine(int hoveringLine) {
        // Values below 1, zero included, are stored as -1, so line numbers start at 1.
        this.hoveringLine = hoveringLine < 1 ? -1 : hoveringLine;
        return this;
    }

    public CMIHologram_v2 getHoveringHologram() {
        return hoveringHologram;
    }

    public CMIHologramHoverData setHoveringHologram(CMIHologram_v2 hoveringHologram) {
        this.hoveringHologram = hoveringHologram;
        return this;
    }

    public FakeEntityInfo getFakeInfo() {
        return fakeInfo;
    }

    public CMIHologramHoverData setFakeInfo(FakeEntityInfo fakeInfo) {
        // Debug output showing whether the record is being cleared to null.
        CMIDebug.c("set fake null", fakeInfo == null);
        this.fakeInfo = fakeInfo;
        return this;
    }

    public CMIHologramLine_v2 getHoveringLineObject() {
        return hoveringLineObject;
    }

    /**
     * Returns false if the fraction is unchanged or no line object is set. Otherwise it stores the
     * portion at the new fraction only when it differs; Objects.equals handles nulls. The fraction
     * itself is not stored here.
     */
    public boolean isHoveringOverNewLinePortion(double hoveringPart, CMIHologramPage_v2 currentPage) {

        if (hovering == hoveringPart)
            return false;

        if (getHoveringLineObject() == null)
            return false;

        CMIHologramLinePortion portionByRange = getHoveringLineObject().getPortionByRange(hoveringPart, currentPage);

        boolean changed = !Objects.equals(portionByRange, getHoveringLinePortion());

        if (changed)
            setHoveringLinePortion(portionByRange);

        return changed;
    }

    public void setHoveringLine(CMIHologramLine_v2 hoveringLine) {
        this.hoveringLineObject = hoveringLine;
    }

    public CMIHologramLinePortion getHoveringLinePortion() {
        return hoveringLinePortion;
    }

    private void setHoveringLinePortion(CMIHologramLinePortion hoveringLinePortion) {
        this.hoveringLinePortion = hoveringLinePortion;
    }
}
