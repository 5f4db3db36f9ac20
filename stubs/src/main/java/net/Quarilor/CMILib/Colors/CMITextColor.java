// Replacement of the maker's library: a named text colour (one of the sixteen chat colours) with its hex value.
package net.Quarilor.CMILib.Colors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A text colour: its name, its chat colour code and its hex value ("#RRGGBB").
 */
public class CMITextColor {

    private static final List<CMITextColor> VALUES = new ArrayList<CMITextColor>();

    public static final CMITextColor BLACK = new CMITextColor("Black", '0', "#000000");
    public static final CMITextColor DARK_BLUE = new CMITextColor("Dark Blue", '1', "#0000AA");
    public static final CMITextColor DARK_GREEN = new CMITextColor("Dark Green", '2', "#00AA00");
    public static final CMITextColor DARK_AQUA = new CMITextColor("Dark Aqua", '3', "#00AAAA");
    public static final CMITextColor DARK_RED = new CMITextColor("Dark Red", '4', "#AA0000");
    public static final CMITextColor DARK_PURPLE = new CMITextColor("Dark Purple", '5', "#AA00AA");
    public static final CMITextColor GOLD = new CMITextColor("Gold", '6', "#FFAA00");
    public static final CMITextColor GRAY = new CMITextColor("Gray", '7', "#AAAAAA");
    public static final CMITextColor DARK_GRAY = new CMITextColor("Dark Gray", '8', "#555555");
    public static final CMITextColor BLUE = new CMITextColor("Blue", '9', "#5555FF");
    public static final CMITextColor GREEN = new CMITextColor("Green", 'a', "#55FF55");
    public static final CMITextColor AQUA = new CMITextColor("Aqua", 'b', "#55FFFF");
    public static final CMITextColor RED = new CMITextColor("Red", 'c', "#FF5555");
    public static final CMITextColor LIGHT_PURPLE = new CMITextColor("Light Purple", 'd', "#FF55FF");
    public static final CMITextColor YELLOW = new CMITextColor("Yellow", 'e', "#FFFF55");
    public static final CMITextColor WHITE = new CMITextColor("White", 'f', "#FFFFFF");

    private final String name;
    private final char code;
    private final String hex;

    private CMITextColor(String name, char code, String hex) {
	this.name = name;
	this.code = code;
	this.hex = hex;
	VALUES.add(this);
    }

    /** The colour's name, e.g. "Dark Blue". */
    public String getName() {
	return name;
    }

    /** The chat colour code that shows text in this colour, e.g. "§1". */
    public String getColorCode() {
	return CMIChatColor.COLOR_CHAR + String.valueOf(code);
    }

    /** "#RRGGBB". */
    public String getHex() {
	return hex;
    }

    public static List<CMITextColor> values() {
	return Collections.unmodifiableList(VALUES);
    }

    /** The colour of that hex value ("#RRGGBB" or "RRGGBB", case ignored), or null. */
    public static CMITextColor getByHex(String hex) {
	if (hex == null)
	    return null;
	String h = hex.startsWith("#") ? hex : "#" + hex;
	for (CMITextColor one : VALUES) {
	    if (one.hex.equalsIgnoreCase(h))
		return one;
	}
	return null;
    }
}
