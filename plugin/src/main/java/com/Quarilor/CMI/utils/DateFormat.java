package com.Quarilor.CMI.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats points in time for messages, such as when a player first joined or a note was written.
 */
public class DateFormat {

    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * The date and time of the given epoch milliseconds in the server's time zone, e.g.
     * 2024-05-01 13:45:00.
     */
    public static String MiliToDate(long time) {
        return new SimpleDateFormat(FORMAT).format(new Date(time));
    }
}
