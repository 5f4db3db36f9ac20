package com.Quarilor.CMI.Modules.PlayTime;

import net.Quarilor.CMILib.Time.CMITimeManager;

/**
 * How play time is written in messages and placeholders.
 */
public class CMIPlayTimeFormat {

    /**
     * The milliseconds as a short duration, e.g. 2h 5m.
     */
    public static String formatPlaytimePlaceholder(long millis) {
        return CMITimeManager.to24hourShort(Math.max(0L, millis));
    }
}
