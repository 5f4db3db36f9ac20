// Replacement of the maker's library: number helpers.
package net.Quarilor.CMILib.Container;

public class CMINumber {

    /** The number with two decimals, e.g. 12.5 gives "12.50". */
    public static String format2(double value) {
	return String.format(java.util.Locale.ROOT, "%.2f", value);
    }

    /** The value kept within min and max. */
    public static int clamp(int value, int min, int max) {
	return value < min ? min : value > max ? max : value;
    }

    public static long clamp(long value, long min, long max) {
	return value < min ? min : value > max ? max : value;
    }

    public static double clamp(double value, double min, double max) {
	return value < min ? min : value > max ? max : value;
    }

    /** a + b added as decimals, so 0.1 + 0.2 gives 0.3. */
    public static double sum(double a, double b) {
	return java.math.BigDecimal.valueOf(a).add(java.math.BigDecimal.valueOf(b)).doubleValue();
    }

    /** a + b added as decimals and rounded to that many decimal places. */
    public static double sum(double a, double b, int places) {
	return java.math.BigDecimal.valueOf(a).add(java.math.BigDecimal.valueOf(b)).setScale(places, java.math.RoundingMode.HALF_UP).doubleValue();
    }

    public static double abs(double value) {
	return Math.abs(value);
    }

    public static int abs(int value) {
	return value < 0 ? -value : value;
    }
}
