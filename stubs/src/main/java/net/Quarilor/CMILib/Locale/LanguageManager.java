// Replacement of the maker's library: loads and fills in the library's own texts.
package net.Quarilor.CMILib.Locale;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Location;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.FileHandler.ConfigReader;

/**
 * The library's texts: every {@link LC} message, read from plugins/CMILib/Translations/Locale_EN.yml, which is
 * created (or completed) with the English defaults.
 */
public class LanguageManager {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\[[A-Za-z0-9%_]+\\]");

    private final Map<String, String> messages = new HashMap<>();

    /** Reads the locale file, writing every missing text with its default. */
    public void load() {
	File file = new File(CMILib.getInstance().getDataFolder(), "Translations" + File.separator + "Locale_EN.yml");
	ConfigReader c = new ConfigReader(file);
	messages.clear();
	for (LC one : LC.values())
	    messages.put(one.getPath(), c.get(one.getPath(), one.getText()));
	c.save();
    }

    /** The text at key, colours translated and variables filled in; a notice when there is no such text. */
    public String getMessage(String key, Object... variables) {
	String msg = messages.get(key);
	if (msg == null)
	    return "Missing locale for " + key;
	String def = null;
	for (LC one : LC.values()) {
	    if (one.getPath().equals(key)) {
		def = one.getText();
		break;
	    }
	}
	return CMIChatColor.translate(fill(msg, def, variables));
    }

    /**
     * Fills in the variables. A string followed by a value is a placeholder/value pair; a Location fills [world],
     * [x], [y], [z], [yaw] and [pitch]; any other object that offers a public updateLocale(String) method (a
     * sender/target holder of the program) fills its own placeholders; a lone last value fills the first placeholder
     * still open. Placeholders of the default text (defaultText) that got no value are dropped; bracketed words with
     * a capital first letter ([Accept], [X]) are shown text and stay.
     */
    public static String fill(String msg, String defaultText, Object... variables) {
	if (msg == null)
	    return null;
	Set<String> filled = new LinkedHashSet<>();
	if (variables != null) {
	    for (int i = 0; i < variables.length; i++) {
		Object one = variables[i];
		if (one == null)
		    continue;
		if (one instanceof Location) {
		    msg = fillLocation(msg, (Location) one);
		    continue;
		}
		if (one instanceof CharSequence || one instanceof Number || one instanceof Boolean || one instanceof Character || one instanceof Enum) {
		    if (i + 1 < variables.length && one instanceof CharSequence && isPlaceholder(String.valueOf(one))) {
			String key = String.valueOf(one);
			filled.add(key);
			msg = msg.replace(key, String.valueOf(variables[i + 1]));
			i++;
			continue;
		    }
		    if (i + 1 < variables.length && one instanceof CharSequence) {
			msg = msg.replace(String.valueOf(one), String.valueOf(variables[i + 1]));
			i++;
			continue;
		    }
		    // A lone value: the first placeholder not yet filled
		    Matcher m = PLACEHOLDER.matcher(msg);
		    while (m.find()) {
			if (!filled.contains(m.group())) {
			    filled.add(m.group());
			    msg = msg.replace(m.group(), String.valueOf(one));
			    break;
			}
		    }
		    continue;
		}
		msg = fillFromObject(msg, one);
	    }
	}
	if (defaultText != null) {
	    Matcher m = PLACEHOLDER.matcher(defaultText);
	    while (m.find()) {
		// [Accept], [Deny], [X] … (a capital first) are shown text, not placeholders
		if (!filled.contains(m.group()) && !Character.isUpperCase(m.group().charAt(1)))
		    msg = msg.replace(" " + m.group(), "").replace(m.group(), "");
	    }
	}
	return msg;
    }

    private static boolean isPlaceholder(String text) {
	return text.startsWith("[") && text.endsWith("]") || text.startsWith("%") && text.endsWith("%") || text.startsWith("{") && text.endsWith("}");
    }

    private static String fillLocation(String msg, Location loc) {
	return msg.replace("[world]", loc.getWorld() == null ? "" : loc.getWorld().getName())
	    .replace("[x]", String.valueOf(loc.getBlockX()))
	    .replace("[y]", String.valueOf(loc.getBlockY()))
	    .replace("[z]", String.valueOf(loc.getBlockZ()))
	    .replace("[yaw]", String.valueOf((int) loc.getYaw()))
	    .replace("[pitch]", String.valueOf((int) loc.getPitch()));
    }

    private static String fillFromObject(String msg, Object holder) {
	try {
	    Method m = holder.getClass().getMethod("updateLocale", String.class);
	    m.setAccessible(true);
	    Object result = m.invoke(holder, msg);
	    return result == null ? msg : String.valueOf(result);
	} catch (Throwable e) {
	    return msg;
	}
    }
}
