/*
 * Reads the inform message, the emoji list and the Rules section, building a map that holds each
 * enabled rule with its compiled patterns, replacement, block type, commands and flags.
 * getCorrectMessage passes a message through the rules in file order, each matching rule rewriting
 * the text the earlier ones left. The matched rules are gathered in a RuleResponse that callers
 * such as the chat listener act on. The constructor loads the file at once, and a later loadConfig
 * call replaces every rule and emoji.
 */
package com.Quarilor.CMI.Modules.ChatFilter;

import com.Quarilor.CMI.CMI;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.Quarilor.CMILib.Chat.ChatFilterBlockType;
import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * The chat filter, read from Settings/ChatFilter.yml (written with a switched-off example rule
 * when missing). Each rule holds regular expressions; a message matching one is changed, blocked
 * or reported as the rule says.
 */
public class ChatFilterManager {

    public static final String bypassPermission = "cmi.chatfilter.bypass";
    public static final String informPermission = "cmi.chatfilter.inform";

    private CMI plugin;
    private boolean enabled = true;
    private String informMessage = "&7[playerName] &cbroke chat filter rule &7[rule]&c: &7[message]";
    /**
     * LinkedHashMap keeps the rules in file order, which matters because each rule sees the text
     * as earlier rules left it; rule names that differ only in case collapse into one entry, with
     * the later one winning.
     */
    private final Map<String, ChatFilterRule> rules = new LinkedHashMap<String, ChatFilterRule>();
    private final java.util.Set<String> emojis = new java.util.LinkedHashSet<String>();

    public ChatFilterManager(CMI plugin) {
	this.plugin = plugin;
	loadConfig();
    }

    public void loadConfig() {
	ConfigReader c = new ConfigReader(new File(plugin.getDataFolder(), "Settings" + File.separator + "ChatFilter.yml"));
	c.addComment("Enabled", "Turns the chat filter on or off. Players holding " + bypassPermission + " are not filtered");
	enabled = c.get("Enabled", true);
	c.addComment("InformMessage", "Sent to the console and to players holding " + informPermission + ". [playerName], [rule] and [message] are filled in");
	informMessage = c.get("InformMessage", informMessage);

	c.addComment("Rules", "Patterns are regular expressions. Block is None, Others (only the writer sees the message) or All (nobody does)",
	    "Commands run from the console, [playerName] is the writer");
	// The example rule is only written when there is no Rules section, so removing it while other
	// rules remain does not bring it back; it is written switched off, so the loop below skips it.
	if (!c.getC().isConfigurationSection("Rules")) {
	    c.get("Rules.example.Enabled", false);
	    c.get("Rules.example.Patterns", new ArrayList<String>(Arrays.asList("(?i)\\bbadword\\b")));
	    c.get("Rules.example.Replace", "***");
	    c.get("Rules.example.Block", "None");
	    c.get("Rules.example.Commands", new ArrayList<String>());
	    c.get("Rules.example.InformStaff", true);
	    c.get("Rules.example.PrivateMessages", true);
	}

	c.addComment("Emojis", "Emojis the emojipicker command offers to pick; an empty list turns the picker off");
	// Cleared first so that a reload replaces the emojis rather than adding to them; because this
	// is a set, an emoji listed twice is kept once, at its first position.
	emojis.clear();
	emojis.addAll(c.get("Emojis", new ArrayList<String>(Arrays.asList("\u263A", "\u2639", "\u2764", "\u2605", "\u2600", "\u2601", "\u2602", "\u2603",
	    "\u266B", "\u2714", "\u2718", "\u26A1", "\u2620", "\u262E", "\u262F", "\u2663", "\u2660", "\u2665", "\u2666", "\u263C"))));

	rules.clear();
	ConfigurationSection section = c.getC().getConfigurationSection("Rules");
	if (section != null) {
	    for (String name : section.getKeys(false)) {
		String p = "Rules." + name + ".";
		// Disabled rules are never built, so message checks never reach them; a rule with no
		// Enabled key counts as on.
		if (!c.get(p + "Enabled", true))
		    continue;
		ChatFilterRule rule = new ChatFilterRule(name);
		for (String one : c.get(p + "Patterns", new ArrayList<String>())) {
		    try {
			// A pattern that fails to compile is reported and skipped while the rule's other
			// patterns still load; a rule left with no patterns is still stored.
			rule.addPattern(Pattern.compile(one));
		    } catch (PatternSyntaxException e) {
			plugin.consoleMessage("&cWrong chat filter pattern in " + name + ": " + one);
		    }
		}
		String replace = c.get(p + "Replace", "");
		// An empty Replace is stored as null rather than as an empty string.
		rule.setReplaceWith(replace.isEmpty() ? null : replace);
		ChatFilterBlockType block = ChatFilterBlockType.None;
		String blockName = c.get(p + "Block", "None");
		// Block names are matched ignoring case, so "others" gives Others, while a name that fits
		// no value, such as "nobody", leaves the default None.
		for (ChatFilterBlockType one : ChatFilterBlockType.values()) {
		    if (one.name().equalsIgnoreCase(blockName))
			block = one;
		}
		rule.setBlockType(block);
		rule.setCommands(c.get(p + "Commands", new ArrayList<String>()));
		rule.setInformStaff(c.get(p + "InformStaff", true));
		rule.setPrivateMessages(c.get(p + "PrivateMessages", true));
		rules.put(name.toLowerCase(), rule);
	    }
	}
	c.save();
    }

    /**
     * The emojis players can pick, in the order of the settings file.
     */
    public java.util.Set<String> getEmojis() {
	return emojis;
    }

    public String getInformMessage() {
	return informMessage;
    }

    /**
     * Runs the message through every rule.
     *
     * @param privateMessage whether it is a private message (rules can leave those alone)
     */
    public RuleResponse getCorrectMessage(Player player, String message, boolean privateMessage) {
	RuleResponse response = new RuleResponse(message);
	// A null message, a switched-off filter or a writer holding the bypass permission all give a
	// response with no rules and the original text; a null player is filtered like any other
	// writer.
	if (!enabled || message == null || player != null && player.hasPermission(bypassPermission))
	    return response;
	String updated = message;
	for (ChatFilterRule one : rules.values()) {
	    // PrivateMessages false only exempts private messages; public chat still goes through such
	    // a rule.
	    if (privateMessage && !one.isPrivateMessages())
		continue;
	    if (!one.matches(updated))
		continue;
	    response.addRule(one);
	    // updated carries each rule's output on to the next, so a later rule is tested against the
	    // already-changed text rather than the original message.
	    updated = one.apply(updated);
	}
	response.setUpdatedMessage(updated);
	return response;
    }
}
