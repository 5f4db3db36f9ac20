// Replacement of the maker's library: a message whose parts go to chat, the action bar, the title or everyone.
package net.Quarilor.CMILib.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import net.Quarilor.CMILib.ActionBar.CMIActionBar;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.TitleMessages.CMITitleMessage;

/**
 * A message text split at its type tags: "!actionbar!text", "!title!text!subtitle!text", "!broadcast!text". Text
 * before the first tag is plain chat.
 */
public class CMIMultiMessage {

    public enum MessageType {
	chat, actionbar, title, subtitle, broadcast
    }

    private static final String[] TAGS = { "actionbar", "title", "subtitle", "broadcast" };

    private final List<MessageType> types = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();

    public CMIMultiMessage(String message) {
	parse(message == null ? "" : message);
    }

    private void parse(String message) {
	MessageType current = MessageType.chat;
	int start = 0;
	int i = 0;
	String lower = message.toLowerCase(Locale.ROOT);
	while (i < message.length()) {
	    String found = null;
	    if (message.charAt(i) == '!') {
		for (String tag : TAGS) {
		    if (lower.startsWith("!" + tag + "!", i)) {
			found = tag;
			break;
		    }
		}
	    }
	    if (found == null) {
		i++;
		continue;
	    }
	    add(current, message.substring(start, i));
	    current = MessageType.valueOf(found);
	    i += found.length() + 2;
	    start = i;
	}
	add(current, message.substring(start));
    }

    private void add(MessageType type, String text) {
	if (type == MessageType.chat && text.isEmpty())
	    return;
	types.add(type);
	texts.add(text);
    }

    /** True when some part goes somewhere other than plain chat. */
    public boolean isMultiType() {
	for (MessageType one : types) {
	    if (one != MessageType.chat)
		return true;
	}
	return false;
    }

    /** Delivers every part; the parts meant for a player's screen go to the console as chat. */
    public void show(CommandSender sender) {
	String title = null;
	String subtitle = null;
	for (int i = 0; i < types.size(); i++) {
	    String text = CMIChatColor.translate(texts.get(i));
	    switch (types.get(i)) {
	    case chat:
		if (sender != null)
		    sender.sendMessage(text);
		break;
	    case actionbar:
		CMIActionBar.send(sender, text);
		break;
	    case title:
		title = text;
		break;
	    case subtitle:
		subtitle = text;
		break;
	    case broadcast:
		for (Player one : Bukkit.getOnlinePlayers())
		    one.sendMessage(text);
		Bukkit.getConsoleSender().sendMessage(text);
		break;
	    }
	}
	if (title != null || subtitle != null) {
	    if (sender instanceof Player)
		CMITitleMessage.send((Player) sender, title, subtitle);
	    else if (sender != null)
		sender.sendMessage((title == null ? "" : title) + (title != null && subtitle != null ? " " : "") + (subtitle == null ? "" : subtitle));
	}
    }
}
