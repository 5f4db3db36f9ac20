package com.Quarilor.CMI.Containers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Takes out of a player's text the colour codes the player may not use there.
 */
public class CMITextCleaner {

    /** &#RRGGBB and {#RRGGBB} hex colours, and &x / §x legacy codes. */
    private static final Pattern CODE = Pattern.compile("(?i)&#[0-9a-f]{6}|\\{#[0-9a-f]{6}\\}|[&\u00a7][0-9a-fk-or]");

    /**
     * Removes every code the sender lacks the permission for (see CMIColorTypes.getPermission).
     * The console and other non-players keep all codes.
     *
     * @param checkFormats whether format codes (k to o, r) are checked too; when false they stay
     */
    /**
     * As cleanFromColorCodes(sender, text, type, checkFormats); with checkHex false, hex colours
     * stay whatever the permissions.
     */
    public static String cleanFromColorCodes(CommandSender sender, String text, CMIColorTypes type, boolean checkFormats, boolean checkHex) {
	if (checkHex || text == null)
	    return cleanFromColorCodes(sender, text, type, checkFormats);
	Matcher m = HEX.matcher(text);
	StringBuilder sb = new StringBuilder();
	int last = 0;
	while (m.find()) {
	    sb.append(cleanFromColorCodes(sender, text.substring(last, m.start()), type, checkFormats)).append(m.group());
	    last = m.end();
	}
	return sb.append(cleanFromColorCodes(sender, text.substring(last), type, checkFormats)).toString();
    }

    private static final Pattern HEX = Pattern.compile("(?i)&#[0-9a-f]{6}|\\{#[0-9a-f]{6}\\}");

    public static String cleanFromColorCodes(CommandSender sender, String text, CMIColorTypes type, boolean checkFormats) {
	if (text == null || !(sender instanceof Player))
	    return text;
	String prev;
	do {
	    prev = text;
	    Matcher m = CODE.matcher(text);
	    StringBuilder sb = new StringBuilder();
	    while (m.find()) {
		String found = m.group();
		String code = found.length() == 2 ? found.substring(1).toLowerCase() : "hex";
		boolean format = code.length() == 1 && "klmnor".contains(code);
		boolean allowed = format && !checkFormats || sender.hasPermission("cmi.colors." + type.name() + ".*") || sender.hasPermission(type.getPermission(code));
		m.appendReplacement(sb, Matcher.quoteReplacement(allowed ? found : ""));
	    }
	    m.appendTail(sb);
	    text = sb.toString();
	} while (!text.equals(prev));
	return text;
    }
}
