// Replacement of the maker's library: builds clickable chat messages (JSON text components).
package net.Quarilor.CMILib.RawMessages;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Locale.LC;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

/**
 * A chat message made of text parts. Hover text, click command, suggestion, link and insertion apply to the last
 * part added. Colours carry over from one part to the next unless a part starts with its own. Players get the text
 * components (the JSON chat message); any other sender gets the plain text.
 */
public class RawMessage {

    private static class Part {
	String text = "";
	String hover;
	boolean hoverAsWritten;
	ClickEvent.Action clickAction;
	String clickValue;
	String insertion;
    }

    private final List<Part> parts = new ArrayList<>();
    private boolean dontBreakLine = false;

    /** With true, line breaks in texts added later become spaces: the message stays one chat line. */
    public RawMessage setDontBreakLine(boolean dontBreakLine) {
	this.dontBreakLine = dontBreakLine;
	return this;
    }

    private Part last() {
	if (parts.isEmpty())
	    parts.add(new Part());
	return parts.get(parts.size() - 1);
    }

    public RawMessage addText(String text) {
	if (text == null)
	    return this;
	Part p = new Part();
	p.text = dontBreakLine ? text.replace("\n", " ") : text;
	parts.add(p);
	return this;
    }

    public RawMessage addText(LC text) {
	return text == null ? this : addText(text.getLocale());
    }

    public RawMessage addHover(String hover) {
	if (hover == null || hover.isEmpty())
	    return this;
	last().hover = hover;
	return this;
    }

    public RawMessage addHover(LC hover) {
	return hover == null ? this : addHover(hover.getLocale());
    }

    public RawMessage addHover(List<String> hover) {
	return hover == null || hover.isEmpty() ? this : addHover(String.join("\n", hover));
    }

    /** Hover text shown as written: colour codes stay visible, as in a settings file. */
    public RawMessage addHoverText(String hover) {
	addHover(hover);
	if (hover != null && !hover.isEmpty())
	    last().hoverAsWritten = true;
	return this;
    }

    /** Hover lines shown as written. */
    public RawMessage addHoverText(List<String> hover) {
	return hover == null || hover.isEmpty() ? this : addHoverText(String.join("\n", hover));
    }

    /** A command run when the part is clicked; the leading '/' is added when missing. */
    public RawMessage addCommand(String command) {
	if (command == null || command.isEmpty())
	    return this;
	Part p = last();
	p.clickAction = ClickEvent.Action.RUN_COMMAND;
	p.clickValue = command.startsWith("/") ? command : "/" + command;
	return this;
    }

    public RawMessage addCommand(RawMessageCommand command) {
	return command == null ? this : addCommand(command.getCommand());
    }

    /** Text put into the player's chat line when the part is clicked. */
    public RawMessage addSuggestion(String suggestion) {
	if (suggestion == null)
	    return this;
	Part p = last();
	p.clickAction = ClickEvent.Action.SUGGEST_COMMAND;
	p.clickValue = CMIChatColor.stripColor(suggestion);
	return this;
    }

    public RawMessage addUrl(String url) {
	if (url == null || url.isEmpty())
	    return this;
	Part p = last();
	p.clickAction = ClickEvent.Action.OPEN_URL;
	p.clickValue = url.startsWith("http") ? url : "https://" + url;
	return this;
    }

    /** Text inserted into the chat line on shift-click. */
    public RawMessage addInsertion(String insertion) {
	if (insertion == null)
	    return this;
	last().insertion = insertion;
	return this;
    }

    public RawMessage add(String text) {
	return addText(text);
    }

    public RawMessage add(String text, String hover) {
	return addText(text).addHover(hover);
    }

    public RawMessage add(String text, List<String> hover) {
	return addText(text).addHover(hover);
    }

    public RawMessage add(String text, String hover, String command) {
	return addText(text).addHover(hover).addCommand(command);
    }

    public RawMessage add(String text, String hover, String command, String suggestion) {
	addText(text).addHover(hover).addCommand(command);
	if (suggestion != null)
	    addSuggestion(suggestion);
	return this;
    }

    /** The message as text components, colours carried from part to part. */
    public BaseComponent[] build() {
	List<BaseComponent> result = new ArrayList<>();
	String carried = "";
	for (Part p : parts) {
	    String text = CMIChatColor.translate(p.text);
	    if (!text.startsWith(String.valueOf(CMIChatColor.COLOR_CHAR)))
		text = carried + text;
	    carried = CMIChatColor.getLastColors(text);
	    TextComponent part = new TextComponent(TextComponent.fromLegacyText(text));
	    if (p.hover != null)
		part.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(TextComponent.fromLegacyText(p.hoverAsWritten ? p.hover : CMIChatColor.translate(p.hover)))));
	    if (p.clickAction != null)
		part.setClickEvent(new ClickEvent(p.clickAction, p.clickValue));
	    if (p.insertion != null)
		part.setInsertion(p.insertion);
	    result.add(part);
	}
	return result.toArray(new BaseComponent[0]);
    }

    /** The message without its hover and click parts, colours translated. */
    public String getShortRaw() {
	StringBuilder sb = new StringBuilder();
	for (Part p : parts)
	    sb.append(CMIChatColor.translate(p.text));
	return sb.toString();
    }

    private static final java.util.regex.Pattern MARKUP = java.util.regex.Pattern.compile("(?is)<(T|H|C|SC|SI|URL|CC|CCI)>(.*?)</\\1>");

    /**
     * A message from the custom text markup: text parts written as &lt;T&gt;text&lt;/T&gt;, each followed by
     * any of &lt;H&gt;hover&lt;/H&gt;, &lt;C&gt;command&lt;/C&gt;, &lt;SC&gt;suggested text&lt;/SC&gt;,
     * &lt;SI&gt;text inserted on shift-click&lt;/SI&gt;, &lt;URL&gt;link&lt;/URL&gt;, &lt;CC&gt;console
     * command run on the first click&lt;/CC&gt; or &lt;CCI&gt;console command run on every click&lt;/CCI&gt;.
     * Text outside the tags is plain; a typed "\n" or &lt;Next&gt; starts a new line.
     *
     * @param player who the message is for (the console commands run for the console)
     */
    public static RawMessage translateRawMessage(CommandSender player, String text) {
	RawMessage rm = new RawMessage();
	if (text == null)
	    return rm;
	text = text.replace("\\n", "\n").replaceAll("(?i)<Next>", "\n");
	java.util.regex.Matcher m = MARKUP.matcher(text);
	int last = 0;
	while (m.find()) {
	    if (m.start() > last)
		rm.addText(text.substring(last, m.start()));
	    last = m.end();
	    String value = m.group(2);
	    switch (m.group(1).toUpperCase()) {
	    case "T":
		rm.addText(value);
		break;
	    case "H":
		rm.addHover(value);
		break;
	    case "C":
		rm.addCommand(value);
		break;
	    case "SC":
		rm.addSuggestion(value);
		break;
	    case "SI":
		rm.addInsertion(value);
		break;
	    case "URL":
		rm.addUrl(value);
		break;
	    default:
		boolean everyClick = m.group(1).equalsIgnoreCase("CCI");
		RawMessageCommand cmd = new RawMessageCommand() {
		    @Override
		    public void run(CommandSender sender) {
			for (String one : value.split(";;"))
			    org.bukkit.Bukkit.dispatchCommand(org.bukkit.Bukkit.getConsoleSender(), one.startsWith("/") ? one.substring(1) : one);
		    }
		};
		cmd.setKeep(everyClick);
		rm.addCommand(cmd);
		break;
	    }
	}
	if (last < text.length())
	    rm.addText(text.substring(last));
	return rm;
    }

    /**
     * The length of the text of the parts with a hover or a click, colours left out: a plain heading before the
     * entries of a list counts as nothing.
     */
    public int getFinalLenght() {
	int length = 0;
	for (Part p : parts)
	    if (p.hover != null || p.clickAction != null)
		length += CMIChatColor.stripColor(CMIChatColor.translate(p.text)).length();
	return length;
    }

    public int getFinalLength() {
	return getFinalLenght();
    }

    /** Sends the message to each of them. */
    public RawMessage show(java.util.Collection<? extends CommandSender> senders) {
	if (senders != null)
	    for (CommandSender one : senders)
		show(one);
	return this;
    }

    /** Sends the message: as JSON to a player, as plain text to any other sender. */
    public RawMessage show(CommandSender sender) {
	if (sender == null || parts.isEmpty())
	    return this;
	if (sender instanceof Player)
	    ((Player) sender).spigot().sendMessage(build());
	else
	    sender.sendMessage(getShortRaw());
	return this;
    }
}
