// Replacement of the maker's library: number helpers.
package net.Quarilor.CMILib.Container;

public class CMINumber {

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

    public static int abs(int value) {
	return value < 0 ? -value : value;
    }
}
