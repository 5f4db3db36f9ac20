// Replacement of the maker's library: time units as written in commands ("1d2h30m").
package net.Quarilor.CMILib.Time;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The units of a written time range and their length in seconds.
 */
public enum timeModifier {
    s(1L), m(60L), h(60L * 60), d(60L * 60 * 24), w(60L * 60 * 24 * 7), mo(60L * 60 * 24 * 30), y(60L * 60 * 24 * 365);

    private static final Pattern PART = Pattern.compile("(\\d+(?:\\.\\d+)?)(mo|[smhdwy])", Pattern.CASE_INSENSITIVE);

    private final long seconds;

    timeModifier(long seconds) {
	this.seconds = seconds;
    }

    public long getSeconds() {
	return seconds;
    }

    /**
     * Seconds in a time range like "30s", "5m", "1h30m", "2d", "1w", "1mo", "1y"; a plain number is seconds. Null
     * when the text is no time range.
     */
    public static Long getTimeRangeFromString(String text) {
	if (text == null)
	    return null;
	String t = text.trim();
	if (t.isEmpty())
	    return null;
	if (t.matches("\\d+"))
	    return Long.parseLong(t);
	Matcher m = PART.matcher(t);
	int pos = 0;
	double total = 0;
	while (m.find()) {
	    if (m.start() != pos)
		return null;
	    pos = m.end();
	    total += Double.parseDouble(m.group(1)) * valueOf(m.group(2).toLowerCase()).seconds;
	}
	if (pos != t.length() || pos == 0)
	    return null;
	return (long) total;
    }
}
