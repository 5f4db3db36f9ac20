// Replacement of the maker's library: chat colour codes, hex colours and the global colour placeholders.
package net.Quarilor.CMILib.Colors;

import java.util.LinkedHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One chat colour or format: a legacy code (&a) or a hex colour (&#rrggbb). toString() gives the section-sign form
 * the client understands.
 */
public class CMIChatColor {

    public static final char COLOR_CHAR = '\u00A7';
    private static final Map<Character, CMIChatColor> BY_CHAR = new LinkedHashMap<>();

    public static final CMIChatColor BLACK = new CMIChatColor('0', 0x000000);
    public static final CMIChatColor DARK_BLUE = new CMIChatColor('1', 0x0000AA);
    public static final CMIChatColor DARK_GREEN = new CMIChatColor('2', 0x00AA00);
    public static final CMIChatColor DARK_AQUA = new CMIChatColor('3', 0x00AAAA);
    public static final CMIChatColor DARK_RED = new CMIChatColor('4', 0xAA0000);
    public static final CMIChatColor DARK_PURPLE = new CMIChatColor('5', 0xAA00AA);
    public static final CMIChatColor GOLD = new CMIChatColor('6', 0xFFAA00);
    public static final CMIChatColor GRAY = new CMIChatColor('7', 0xAAAAAA);
    public static final CMIChatColor DARK_GRAY = new CMIChatColor('8', 0x555555);
    public static final CMIChatColor BLUE = new CMIChatColor('9', 0x5555FF);
    public static final CMIChatColor GREEN = new CMIChatColor('a', 0x55FF55);
    public static final CMIChatColor AQUA = new CMIChatColor('b', 0x55FFFF);
    public static final CMIChatColor RED = new CMIChatColor('c', 0xFF5555);
    public static final CMIChatColor LIGHT_PURPLE = new CMIChatColor('d', 0xFF55FF);
    public static final CMIChatColor YELLOW = new CMIChatColor('e', 0xFFFF55);
    public static final CMIChatColor WHITE = new CMIChatColor('f', 0xFFFFFF);
    public static final CMIChatColor OBFUSCATED = new CMIChatColor('k', -1);
    public static final CMIChatColor BOLD = new CMIChatColor('l', -1);
    public static final CMIChatColor STRIKETHROUGH = new CMIChatColor('m', -1);
    public static final CMIChatColor UNDERLINE = new CMIChatColor('n', -1);
    public static final CMIChatColor ITALIC = new CMIChatColor('o', -1);
    public static final CMIChatColor RESET = new CMIChatColor('r', -1);

    /** The global colour placeholders and the plain colour each one stands for. */
    private static final Map<String, String> GLOBAL = new LinkedHashMap<>();
    static {
	GLOBAL.put("{gcp}", "&e"); // primary
	GLOBAL.put("{gcs}", "&6"); // secondary
	GLOBAL.put("{gcn}", "&7"); // neutral
	GLOBAL.put("{gcu}", "&a"); // up, positive
	GLOBAL.put("{gcd}", "&c"); // down, negative
	GLOBAL.put("{gcw}", "&6"); // warning
	GLOBAL.put("{gce}", "&4"); // error
	GLOBAL.put("{gcq}", "&6"); // after a quoted value, back to the warning around it
    }

    private static final Pattern HEX_BRACES = Pattern.compile("\\{#([0-9a-fA-F]{6})\\}");
    private static final Pattern NAME_BRACES = Pattern.compile("\\{#([a-zA-Z_ ]+)\\}");
    private static final Pattern HEX_AMP = Pattern.compile("[&\u00A7]#([0-9a-fA-F]{6})");
    private static final Pattern STRIP = Pattern.compile("(?i)\u00A7x(\u00A7[0-9a-f]){6}|\u00A7[0-9a-fk-orx]");
    private static final Pattern ANY_COLOR = Pattern.compile("(?i)[&\u00A7]x([&\u00A7][0-9a-f]){6}|[&\u00A7]#[0-9a-f]{6}|\\{#[0-9a-f]{6}\\}|[&\u00A7][0-9a-fk-or]");

    private final char c;
    private final String hex;
    private final int rgb;
    /** The colour's name: the constant's name for the plain colours, the palette name for named ones; null for others. */
    private String name;

    /** Named colours that hex colours are matched against: the plain colours' shades and some common ones. */
    private static final List<CMIChatColor> NAMED = new ArrayList<>();
    static {
	for (java.lang.reflect.Field f : CMIChatColor.class.getDeclaredFields()) {
	    try {
		if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == CMIChatColor.class)
		    ((CMIChatColor) f.get(null)).name = f.getName();
	    } catch (IllegalAccessException e) {
	    }
	}
	for (CMIChatColor one : BY_CHAR.values())
	    if (one.isColor())
		NAMED.add(new CMIChatColor(one.name, String.format("%06x", one.rgb)));
	String[][] more = { { "ORANGE", "ff8000" }, { "PINK", "ffc0cb" }, { "BROWN", "8b4513" }, { "PURPLE", "800080" }, { "LIME", "00ff00" },
	    { "NAVY", "000080" }, { "TEAL", "008080" }, { "MAROON", "800000" }, { "OLIVE", "808000" }, { "SILVER", "c0c0c0" }, { "CYAN", "00ffff" },
	    { "MAGENTA", "ff00ff" } };
	for (String[] one : more)
	    NAMED.add(new CMIChatColor(one[0], one[1]));
    }

    private CMIChatColor(char c, int rgb) {
	this.c = c;
	this.rgb = rgb;
	this.hex = null;
	BY_CHAR.put(c, this);
    }

    /** A hex colour, "rrggbb" with or without a leading '#'. */
    private CMIChatColor(String hex) {
	String h = hex.startsWith("#") ? hex.substring(1) : hex;
	this.hex = h.toLowerCase(Locale.ROOT);
	this.rgb = Integer.parseInt(h, 16);
	this.c = 'x';
    }

    private CMIChatColor(String name, String hex) {
	this(hex);
	this.name = name;
    }

    public int getRed() {
	return rgb < 0 ? 0 : (rgb >> 16) & 0xFF;
    }

    public int getGreen() {
	return rgb < 0 ? 0 : (rgb >> 8) & 0xFF;
    }

    public int getBlue() {
	return rgb < 0 ? 0 : rgb & 0xFF;
    }

    /** Whether it is a colour (not a format code such as bold, nor reset). */
    public boolean isColor() {
	return rgb >= 0;
    }

    /** Whether it is a format code: obfuscated, bold, strikethrough, underline or italic. */
    public boolean isFormat() {
	return rgb < 0 && c != 'r';
    }

    public boolean isReset() {
	return c == 'r';
    }

    /** The code as typed: &c, or &#rrggbb for a hex colour. */
    public String getColorCode() {
	return hex == null ? "&" + c : "&#" + hex;
    }

    /** The plain colours and format codes by lower-case name (red, dark_blue, bold, reset ...), in code order. */
    public static Map<String, CMIChatColor> getByName() {
	Map<String, CMIChatColor> map = new LinkedHashMap<>();
	for (CMIChatColor one : BY_CHAR.values())
	    map.put(one.name.toLowerCase(Locale.ROOT), one);
	return map;
    }

    /** The name, e.g. DARK_BLUE; null for a hex colour that is not a named one. */
    public String getName() {
	return name;
    }

    /** The name in lower case without separators (dark_blue gives darkblue); null without a name. */
    public String getCleanName() {
	return name == null ? null : name.replace("_", "").replace(" ", "").toLowerCase(Locale.ROOT);
    }

    /** "rrggbb" of a hex colour; null for the plain colours and formats. */
    public String getHex() {
	return hex;
    }

    /** The colour as the server's colour value (for dyed leather and the like); null for a format. */
    public org.bukkit.Color getRGBColor() {
	return isColor() ? org.bukkit.Color.fromRGB(rgb) : null;
    }

    /** The named colour whose name, ignoring case, spaces and underscores, is the text; null when none is. */
    public static CMIChatColor getByCustomName(String text) {
	if (text == null)
	    return null;
	String clean = text.replace("_", "").replace(" ", "").toLowerCase(Locale.ROOT);
	for (CMIChatColor one : NAMED)
	    if (one.getCleanName().equals(clean))
		return one;
	return null;
    }

    /**
     * The named colour nearest to a hex colour ("rrggbb", "#rrggbb") or the named colour of a plain colour code (&1,
     * section sign 1); null when the text is neither.
     */
    public static CMIChatColor getClosest(String text) {
	if (text == null)
	    return null;
	if (text.length() == 2 && (text.charAt(0) == '&' || text.charAt(0) == COLOR_CHAR)) {
	    CMIChatColor plain = BY_CHAR.get(Character.toLowerCase(text.charAt(1)));
	    return plain == null || !plain.isColor() ? null : getByCustomName(plain.name);
	}
	String h = text.startsWith("#") ? text.substring(1) : text;
	if (!h.matches("[0-9a-fA-F]{6}"))
	    return null;
	int rgb = Integer.parseInt(h, 16);
	CMIChatColor best = null;
	long bestDistance = Long.MAX_VALUE;
	for (CMIChatColor one : NAMED) {
	    long dr = ((rgb >> 16) & 0xff) - ((one.rgb >> 16) & 0xff);
	    long dg = ((rgb >> 8) & 0xff) - ((one.rgb >> 8) & 0xff);
	    long db = (rgb & 0xff) - (one.rgb & 0xff);
	    long distance = dr * dr + dg * dg + db * db;
	    if (distance < bestDistance) {
		bestDistance = distance;
		best = one;
	    }
	}
	return best;
    }

    /** The code with a section sign, e.g. §e, or §x§r§r§g§g§b§b for a hex colour. */
    public String getBukkitColorCode() {
	if (hex == null)
	    return String.valueOf(COLOR_CHAR) + c;
	StringBuilder sb = new StringBuilder().append(COLOR_CHAR).append('x');
	for (char one : hex.toCharArray())
	    sb.append(COLOR_CHAR).append(one);
	return sb.toString();
    }

    @Override
    public String toString() {
	return getBukkitColorCode();
    }

    /**
     * Turns &-codes, {#rrggbb}, &#rrggbb and the global colour placeholders into section-sign codes.
     */
    public static String translate(String text) {
	if (text == null)
	    return null;
	if (text.indexOf('{') >= 0) {
	    for (Map.Entry<String, String> one : GLOBAL.entrySet()) {
		if (text.contains(one.getKey()))
		    text = text.replace(one.getKey(), one.getValue());
	    }
	    text = replaceHex(HEX_BRACES, text);
	    if (text.contains("{#")) {
		// {#name}: a named colour, e.g. {#navy}
		Matcher m = NAME_BRACES.matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
		    CMIChatColor named = getByCustomName(m.group(1));
		    m.appendReplacement(sb, Matcher.quoteReplacement(named == null ? m.group() : named.getBukkitColorCode()));
		}
		m.appendTail(sb);
		text = sb.toString();
	    }
	}
	if (text.indexOf('#') >= 0)
	    text = replaceHex(HEX_AMP, text);
	return translateAlternateColorCodes('&', text);
    }

    private static String replaceHex(Pattern pattern, String text) {
	Matcher m = pattern.matcher(text);
	StringBuilder sb = new StringBuilder();
	while (m.find())
	    m.appendReplacement(sb, Matcher.quoteReplacement(new CMIChatColor(m.group(1)).getBukkitColorCode()));
	m.appendTail(sb);
	return sb.toString();
    }

    /** Replaces altChar followed by a colour/format character with the section sign form. */
    public static String translateAlternateColorCodes(char altChar, String text) {
	if (text == null)
	    return null;
	char[] b = text.toCharArray();
	for (int i = 0; i < b.length - 1; i++) {
	    if (b[i] == altChar && "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx".indexOf(b[i + 1]) > -1) {
		b[i] = COLOR_CHAR;
		b[i + 1] = Character.toLowerCase(b[i + 1]);
	    }
	}
	return new String(b);
    }

    /** Removes every colour and format code, in &, section-sign, hex and placeholder form. */
    public static String stripColor(String text) {
	if (text == null)
	    return null;
	return STRIP.matcher(translate(text)).replaceAll("");
    }

    /**
     * Brings every colour form (placeholders, {#hex}, section signs) to plain &-codes, as a player
     * would type them.
     */
    public static String flaten(String text) {
	return deColorize(translate(text));
    }

    /** Turns section-sign codes back into &-codes (hex back into &#rrggbb). */
    public static String deColorize(String text) {
	if (text == null)
	    return null;
	Matcher m = Pattern.compile("(?i)\u00A7x((\u00A7[0-9a-f]){6})").matcher(text);
	StringBuilder sb = new StringBuilder();
	while (m.find())
	    m.appendReplacement(sb, Matcher.quoteReplacement("&#" + m.group(1).replace(String.valueOf(COLOR_CHAR), "")));
	m.appendTail(sb);
	return sb.toString().replaceAll("(?i)\u00A7([0-9a-fk-or])", "&$1");
    }

    /**
     * The colour and format codes in effect at the end of the text, in section-sign form: the last colour and the
     * formats that follow it.
     */
    public static String getLastColors(String text) {
	if (text == null)
	    return "";
	text = translate(text);
	String result = "";
	Matcher m = STRIP.matcher(text);
	while (m.find()) {
	    String code = m.group();
	    char ch = Character.toLowerCase(code.charAt(1));
	    if (ch == 'x' || "0123456789abcdefr".indexOf(ch) >= 0)
		result = ch == 'r' ? "" : code;
	    else
		result += code;
	}
	return result;
    }

    /**
     * The server's colour for this one: the same plain colour, or for a hex colour the plain colour
     * nearest to it; null for a format code.
     */
    public org.bukkit.ChatColor getColor() {
	if (hex == null)
	    return "0123456789abcdef".indexOf(c) >= 0 ? org.bukkit.ChatColor.getByChar(c) : null;
	CMIChatColor nearest = null;
	long best = Long.MAX_VALUE;
	for (CMIChatColor one : BY_CHAR.values()) {
	    if (one.rgb < 0)
		continue;
	    long dr = ((one.rgb >> 16) & 0xff) - ((rgb >> 16) & 0xff), dg = ((one.rgb >> 8) & 0xff) - ((rgb >> 8) & 0xff), db = (one.rgb & 0xff) - (rgb & 0xff);
	    long d = dr * dr + dg * dg + db * db;
	    if (d < best) {
		best = d;
		nearest = one;
	    }
	}
	return nearest == null ? null : org.bukkit.ChatColor.getByChar(nearest.c);
    }

    /** The first colour found in the text, or null when it has none. */
    public static CMIChatColor getColor(String text) {
	if (text == null)
	    return null;
	Matcher m = ANY_COLOR.matcher(text);
	while (m.find()) {
	    String code = m.group();
	    if (code.startsWith("{#"))
		return new CMIChatColor(code.substring(2, 8));
	    if (code.length() > 1 && code.charAt(1) == '#')
		return new CMIChatColor(code.substring(2, 8));
	    char ch = Character.toLowerCase(code.charAt(1));
	    if (ch == 'x')
		return new CMIChatColor(code.substring(2).replaceAll("[&\u00A7]", ""));
	    CMIChatColor color = BY_CHAR.get(ch);
	    if (color != null && color.isColor())
		return color;
	}
	// No code: a colour's name, a plain one (red, dark_blue, bold) before a named shade
	CMIChatColor named = getByName().get(text.trim().toLowerCase(Locale.ROOT).replace(' ', '_'));
	return named != null ? named : getByCustomName(text);
    }

    @Override
    public boolean equals(Object o) {
	if (!(o instanceof CMIChatColor))
	    return false;
	CMIChatColor other = (CMIChatColor) o;
	return getBukkitColorCode().equals(other.getBukkitColorCode());
    }

    @Override
    public int hashCode() {
	return getBukkitColorCode().hashCode();
    }
}
