// Replacement of the maker's library: list helpers.
package net.Quarilor.CMILib.Container;

import java.util.List;
import java.util.Locale;

public class CMIList {

    /** Lower-cases every entry in place; returns the same list. */
    public static List<String> toLowerCase(List<String> list) {
	if (list == null)
	    return null;
	for (int i = 0; i < list.size(); i++) {
	    if (list.get(i) != null)
		list.set(i, list.get(i).toLowerCase(Locale.ROOT));
	}
	return list;
    }

    /** The text cut at each separator (taken as written, not as a pattern). */
    public static List<String> stringToList(String text, String separator) {
	List<String> list = new java.util.ArrayList<String>();
	if (text == null)
	    return list;
	list.addAll(java.util.Arrays.asList(text.split(java.util.regex.Pattern.quote(separator), -1)));
	return list;
    }

    /** The entries joined with line breaks. */
    public static String listToString(List<?> list) {
	StringBuilder sb = new StringBuilder();
	for (Object one : list) {
	    if (sb.length() > 0)
		sb.append("\n");
	    sb.append(one);
	}
	return sb.toString();
    }
}
