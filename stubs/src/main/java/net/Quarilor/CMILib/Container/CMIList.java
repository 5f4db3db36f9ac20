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
}
