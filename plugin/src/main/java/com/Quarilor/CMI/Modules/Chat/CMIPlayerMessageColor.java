package com.Quarilor.CMI.Modules.Chat;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.Quarilor.CMILib.Colors.CMIChatColor;

/**
 * A colour (with formats such as bold) a player's chat messages are written in.
 */
public class CMIPlayerMessageColor {

    private static final Pattern CODE = Pattern.compile("(?i)\\{#[0-9a-f]{6}\\}|&#[0-9a-f]{6}|[&\u00a7][0-9a-fk-o]");

    private final CMIChatColor color;
    private final List<CMIChatColor> formats = new ArrayList<CMIChatColor>();

    public CMIPlayerMessageColor(CMIChatColor color) {
	this.color = color;
    }

    public CMIChatColor getColor() {
	return color;
    }

    public List<CMIChatColor> getFormats() {
	return formats;
    }

    /** The format codes (section sign form) written after the colour. */
    public String formatsToString() {
	StringBuilder sb = new StringBuilder();
	for (CMIChatColor one : formats)
	    sb.append(one.getBukkitColorCode());
	return sb.toString();
    }

    /** The colour code, section sign form. */
    @Override
    public String toString() {
	return color.getBukkitColorCode();
    }

    /** The colour and formats as '&' codes, e.g. &a&l or &#ff8000&o. */
    public String serialize() {
	return CMIChatColor.deColorize(color.getBukkitColorCode() + formatsToString());
    }

    private static CMIChatColor format(char code) {
	switch (code) {
	case 'k':
	    return CMIChatColor.OBFUSCATED;
	case 'l':
	    return CMIChatColor.BOLD;
	case 'm':
	    return CMIChatColor.STRIKETHROUGH;
	case 'n':
	    return CMIChatColor.UNDERLINE;
	case 'o':
	    return CMIChatColor.ITALIC;
	default:
	    return null;
	}
    }

    /**
     * The colour and formats written as codes (&a&l, {#ff8000}, &#ff8000&o); null when the text
     * holds no colour.
     */
    public static CMIPlayerMessageColor deserialize(String text) {
	if (text == null)
	    return null;
	Matcher m = CODE.matcher(text);
	CMIPlayerMessageColor result = null;
	List<CMIChatColor> formats = new ArrayList<CMIChatColor>();
	while (m.find()) {
	    String code = m.group();
	    CMIChatColor one = CMIChatColor.getColor(code);
	    if (one != null) {
		if (result == null)
		    result = new CMIPlayerMessageColor(one);
	    } else {
		CMIChatColor format = format(Character.toLowerCase(code.charAt(code.length() - 1)));
		if (format != null)
		    formats.add(format);
	    }
	}
	if (result != null)
	    result.formats.addAll(formats);
	return result;
    }
}
