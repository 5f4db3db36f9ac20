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
	ClickEvent.Action clickAction;
	String clickValue;
	String insertion;
    }

    private final List<Part> parts = new ArrayList<>();

    private Part last() {
	if (parts.isEmpty())
	    parts.add(new Part());
	return parts.get(parts.size() - 1);
    }

    public RawMessage addText(String text) {
	if (text == null)
	    return this;
	Part p = new Part();
	p.text = text;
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
		part.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(TextComponent.fromLegacyText(CMIChatColor.translate(p.hover)))));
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
