// Replacement of the maker's library: time spans written out for messages.
package net.Quarilor.CMILib.Time;

/**
 * Writes a span of milliseconds as "1d 2h 3m 4s ", leaving out the zero units. Each unit is followed by a space, so
 * the locale texts put the next word right after the [time] placeholder ("since [time]ago").
 */
public class CMITimeManager {

    /** "1d 2h 3m 4s "; spans under a second as "500ms ", nothing as "0s ". */
    public static String to24hourShort(long millis) {
	return to24hourShort(millis, false);
    }

    /** As {@link #to24hourShort(long)}; with years, spans of a year and more start with years ("1y 20d "). */
    public static String to24hourShort(long millis, boolean years) {
	if (millis <= 0)
	    return "0s ";
	if (millis < 1000)
	    return millis + "ms ";
	long secs = millis / 1000;
	StringBuilder sb = new StringBuilder();
	if (years) {
	    append(sb, secs / (365L * 86400), "y");
	    secs %= 365L * 86400;
	}
	append(sb, secs / 86400, "d");
	append(sb, secs % 86400 / 3600, "h");
	append(sb, secs % 3600 / 60, "m");
	append(sb, secs % 60, "s");
	return sb.toString();
    }

    /** In hours rather than days ("49h 3m 5s "); minutes and seconds only when asked for. */
    public static String toOnlyHoursShort(long millis, boolean minutes, boolean seconds) {
	long secs = Math.max(0, millis) / 1000;
	StringBuilder sb = new StringBuilder();
	append(sb, secs / 3600, "h");
	if (minutes)
	    append(sb, secs % 3600 / 60, "m");
	if (seconds)
	    append(sb, secs % 60, "s");
	if (sb.length() == 0)
	    return "0" + (seconds ? "s" : minutes ? "m" : "h") + " ";
	return sb.toString();
    }

    private static void append(StringBuilder sb, long value, String unit) {
	if (value > 0)
	    sb.append(value).append(unit).append(' ');
    }
}
