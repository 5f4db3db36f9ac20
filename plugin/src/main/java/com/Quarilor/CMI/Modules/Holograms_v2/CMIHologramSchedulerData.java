package com.Quarilor.CMI.Modules.Holograms_v2;

import java.util.Arrays;
import java.util.List;

/** One repeating hologram task: every tickInterval ticks it asks for its update types. */
public class CMIHologramSchedulerData {

    private final int tickInterval;
    private final List<CMIHologramUpdateType> updateTypes;
    private int ticks = 0;

    public CMIHologramSchedulerData(int tickInterval, CMIHologramUpdateType... types) {
        this.tickInterval = Math.max(1, tickInterval);
        this.updateTypes = Arrays.asList(types);
    }

    public int getTickInterval() {
        return tickInterval;
    }

    public List<CMIHologramUpdateType> getUpdateTypes() {
        return updateTypes;
    }

    /** Counts one tick; true when the interval is reached (the count then starts again). */
    public boolean cycleTick() {
        if (++ticks < tickInterval)
            return false;
        ticks = 0;
        return true;
    }
}
