package com.Quarilor.CMI.Modules.Holograms_v2;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * What one player hovers over: the hologram, the line (1-based, -1 for none), the position
 * across the line (0-1, -1 for none), the line portion under it and the fake click entity.
 */
public class CMIHologramHoverData {

    private static ConcurrentHashMap<UUID, CMIHologramHoverData> userData = new ConcurrentHashMap<>();

    public static CMIHologramHoverData getData(Player player) {
        return getData(player.getUniqueId());
    }

    /** One instance per player, made on first request. */
    public static CMIHologramHoverData getData(UUID uuid) {
        return userData.computeIfAbsent(uuid, k -> new CMIHologramHoverData());
    }

    private double hovering = -1;
    private int hoveringLine = -1;
    private CMIHologramBase_v2 hoveringHologram = null;
    private CMIHologramLine_v2 hoveringLineObject = null;
    private CMIHologramLinePortion hoveringLinePortion = null;
    private FakeEntityInfo fakeInfo = null;

    public boolean isChangeInHoverPart(double position) {
        return hovering != position;
    }

    public CMIHologramHoverData setHoveringPart(double hovering) {
        this.hovering = hovering;
        return this;
    }

    public int getHoveringLine() {
        return hoveringLine;
    }

    /** Values below 1 are kept as -1 (no line). */
    public CMIHologramHoverData setHoveringLine(int hoveringLine) {
        this.hoveringLine = hoveringLine < 1 ? -1 : hoveringLine;
        if (this.hoveringLine == -1)
            hoveringLinePortion = null;
        return this;
    }

    public void setHoveringLine(CMIHologramLine_v2 line) {
        this.hoveringLineObject = line;
    }

    public CMIHologramHoverData resetHoverPosition() {
        setHoveringLine(-1);
        setHoveringPart(-1D);
        hoveringLinePortion = null;
        return this;
    }

    public CMIHologramBase_v2 getHoveringHologram() {
        return hoveringHologram;
    }

    public CMIHologramHoverData setHoveringHologram(CMIHologramBase_v2 hologram) {
        this.hoveringHologram = hologram;
        return this;
    }

    public FakeEntityInfo getFakeInfo() {
        return fakeInfo;
    }

    public CMIHologramHoverData setFakeInfo(FakeEntityInfo fakeInfo) {
        this.fakeInfo = fakeInfo;
        return this;
    }

    public CMIHologramLinePortion getHoveringLinePortion() {
        return hoveringLinePortion;
    }

    /**
     * Finds the portion under the position (portions share the line width evenly) and keeps it;
     * true when it differs from the one kept before. An unchanged position is no change.
     */
    public boolean isHoveringOverNewLinePortion(double hoveringPart, CMIHologramPage_v2 currentPage) {
        if (hovering == hoveringPart || hoveringLineObject == null)
            return false;

        CMIHologramLinePortion portion = null;
        int parts = hoveringLineObject.getParts();
        if (parts > 0 && hoveringPart >= 0D && hoveringPart <= 1D) {
            int index = Math.min(parts - 1, (int) (hoveringPart * parts));
            portion = hoveringLineObject.getLinePortions().get(index);
        }

        boolean changed = !Objects.equals(portion, hoveringLinePortion);
        if (changed)
            hoveringLinePortion = portion;
        return changed;
    }
}
