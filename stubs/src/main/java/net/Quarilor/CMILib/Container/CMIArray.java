// Replacement of the maker's library: helpers for string arrays (command arguments).
package net.Quarilor.CMILib.Container;

import java.util.Arrays;

public class CMIArray {

    /** The entries joined with spaces. */
    public static String toString(String[] args) {
	return toString(args, 0, " ");
    }

    /** The entries from index from on, joined with spaces. */
    public static String toString(String[] args, int from) {
	return toString(args, from, " ");
    }

    /** The entries joined with the separator. */
    public static String toString(String[] args, String separator) {
	return toString(args, 0, separator);
    }

    private static String toString(String[] args, int from, String separator) {
	if (args == null || from >= args.length)
	    return "";
	return String.join(separator, Arrays.copyOfRange(args, Math.max(0, from), args.length));
    }

    /** A copy without the first entry. */
    public static String[] removeFirst(String[] args) {
	if (args == null || args.length == 0)
	    return new String[0];
	return Arrays.copyOfRange(args, 1, args.length);
    }

    /** A copy with the entry added in front. */
    public static String[] addFirst(String[] args, String first) {
	String[] result = new String[(args == null ? 0 : args.length) + 1];
	result[0] = first;
	if (args != null)
	    System.arraycopy(args, 0, result, 1, args.length);
	return result;
    }

    /** A copy with the entry added at the end. */
    public static String[] addLast(String[] args, String last) {
	String[] result = args == null ? new String[1] : Arrays.copyOf(args, args.length + 1);
	result[result.length - 1] = last;
	return result;
    }
}
