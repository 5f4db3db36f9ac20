// Replacement of the maker's library: text helpers.
package net.Quarilor.CMILib.Container;

import java.util.Locale;

public class CMIText {

    /** The text with its first letter upper case and the rest lower case. */
    public static String firstToUpperCase(String text) {
	if (text == null || text.isEmpty())
	    return text;
	return text.substring(0, 1).toUpperCase(Locale.ROOT) + text.substring(1).toLowerCase(Locale.ROOT);
    }

    /** Every word capitalised; underscores become spaces ("fire_aspect" gives "Fire Aspect"). */
    public static String everyFirstToUpperCase(String text) {
	return everyFirstToUpperCase(text, true);
    }

    /**
     * Every word (split at spaces and underscores) capitalised, the rest lower case; with replaceUnderscores false
     * the underscores stay ("fire_aspect" gives "Fire_Aspect").
     */
    public static String everyFirstToUpperCase(String text, boolean replaceUnderscores) {
	if (text == null)
	    return null;
	StringBuilder sb = new StringBuilder(text.length());
	boolean start = true;
	for (char c : text.toCharArray()) {
	    if (c == '_' || c == ' ') {
		sb.append(c == '_' && replaceUnderscores ? ' ' : c);
		start = true;
		continue;
	    }
	    sb.append(start ? Character.toUpperCase(c) : Character.toLowerCase(c));
	    start = false;
	}
	return sb.toString();
    }

    /** The first word of the text. */
    public static String getFirstVariable(String text) {
	if (text == null)
	    return null;
	String t = text.trim();
	int space = t.indexOf(' ');
	return space < 0 ? t : t.substring(0, space);
    }

    /** True for a non-empty text of letters, digits, '_', '-' and '.' only (safe as a name or file name). */
    public static boolean isValidString(String text) {
	return text != null && !text.isEmpty() && text.matches("[\\p{L}\\p{N}_.\\-]+") && !text.contains("..");
    }

    /** "_" becomes a space and "__" an underscore ("my__name_here" gives "my_name here"). */
    public static String replaceUnderScoreSpace(String text) {
	if (text == null)
	    return null;
	return text.replace("__", "\u0000").replace("_", " ").replace("\u0000", "_");
    }
}
