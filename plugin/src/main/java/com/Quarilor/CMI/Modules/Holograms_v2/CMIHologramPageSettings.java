/*
 * Holds a hologram's paging options and converts them to and from a flat map for storage. A new
 * instance starts with the manager's default interval, auto pagination off and an offset of 0.
 * serialize() puts only values that differ from these under "Interval", "Auto" and "AutoOffset",
 * and returns null when none differ. deserialize() starts from a fresh instance, so any missing
 * key keeps its default, and it passes stored values through the setters.
 */
package com.Quarilor.CMI.Modules.Holograms_v2;

import java.util.HashMap;
import java.util.Map;

/** Page settings of a hologram: automatic page change interval and the page switch line. */
public class CMIHologramPageSettings {

    /**
     * The default is read from the manager when the object is built, and serialize() reads it
     * again when comparing, so the interval is written only if it differs from the default in
     * effect at save time.
     */
    private int pageChangeIntervalTicks = HologramManager_v2.getDefaultpageChangeInterval();
    private boolean autoPagination = false;
    private int autoPaginationOffset = 0;

    public int getPageChangeIntervalTicks() {
        return pageChangeIntervalTicks;
    }

    public void setPageChangeIntervalTicks(int ticks) {
        // Clamped at 0, so a stored -20 loads as 0.
        this.pageChangeIntervalTicks = Math.max(0, ticks);
    }

    public boolean isAutoPagination() {
        return autoPagination;
    }

    public void setAutoPagination(boolean autoPagination) {
        this.autoPagination = autoPagination;
    }

    public int getAutoPaginationOffset() {
        return autoPaginationOffset;
    }

    public void setAutoPaginationOffset(int autoPaginationOffset) {
        this.autoPaginationOffset = autoPaginationOffset;
    }

    public Map<String, Object> serialize() {
        Map<String, Object> root = new HashMap<>();
        if (pageChangeIntervalTicks != HologramManager_v2.getDefaultpageChangeInterval())
            root.put("Interval", pageChangeIntervalTicks);
        if (autoPagination)
            root.put("Auto", true);
        if (autoPaginationOffset != 0)
            root.put("AutoOffset", autoPaginationOffset);
        return root.isEmpty() ? null : root;
    }

    public static CMIHologramPageSettings deserialize(Map<String, Object> root) {
        CMIHologramPageSettings s = new CMIHologramPageSettings();
        // Only numeric values are taken, so a string such as "40" is ignored and the default
        // interval is kept.
        if (root.get("Interval") instanceof Number)
            s.setPageChangeIntervalTicks(((Number) root.get("Interval")).intValue());
        if (root.containsKey("Auto"))
            s.setAutoPagination(Boolean.TRUE.equals(root.get("Auto")));
        if (root.get("AutoOffset") instanceof Number)
            s.setAutoPaginationOffset(((Number) root.get("AutoOffset")).intValue());
        return s;
    }
}
