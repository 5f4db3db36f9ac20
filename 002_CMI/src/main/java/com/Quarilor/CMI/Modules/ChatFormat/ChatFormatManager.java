package com.Quarilor.CMI.Modules.ChatFormat;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIMessageReplies;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * How chat looks: the public chat format, links in messages, private messages and chat rooms.
 * Settings come from Settings/ChatFormat.yml (written with its defaults when missing).
 */
public class ChatFormatManager {

    private static final Pattern urlPattern = Pattern.compile("(?i)\\b((https?://|www\\.)[^\\s]+)");

    private CMI plugin;
    private String publicFormat = "[playerDisplayName]&r: [message]";
    private boolean bungeeMessages = false;
    private boolean clickableLinks = true;
    private int chatRoomKeepAlive = 600;
    private final Map<String, CMIChatRoom> chatRooms = new LinkedHashMap<String, CMIChatRoom>();

    public ChatFormatManager(CMI plugin) {
	this.plugin = plugin;
    }

    public void load() {
	ConfigReader c = new ConfigReader(new File(plugin.getDataFolder(), "Settings" + File.separator + "ChatFormat.yml"));
	c.addComment("Format", "Public chat format, used when ModifyChatFormat is on in Settings/Chat.yml",
	    "[playerName], [playerDisplayName] and [message] are filled in");
	publicFormat = c.get("Format", publicFormat);
	c.addComment("BungeeMessages", "Private messages reach players on other servers of the network");
	bungeeMessages = c.get("BungeeMessages", false);
	c.addComment("ClickableLinks", "Links in messages can be clicked; links starting with www. get https:// in front");
	clickableLinks = c.get("ClickableLinks", true);
	c.addComment("ChatRooms.KeepAlive", "Seconds an empty chat room (not persistent) is kept before it is removed");
	chatRoomKeepAlive = c.get("ChatRooms.KeepAlive", 600);
	c.save();
    }

    public boolean isBungeeMessages() {
	return bungeeMessages;
    }

    public int getChatRoomKeepAlive() {
	return chatRoomKeepAlive;
    }

    public boolean containsUrl(String message) {
	return message != null && urlPattern.matcher(message).find();
    }

    /**
     * The message with https:// put before links written as www.something (when links are
     * clickable).
     */
    public String updateUrl(String message) {
	if (!clickableLinks || message == null)
	    return message;
	Matcher m = urlPattern.matcher(message);
	StringBuffer sb = new StringBuffer();
	while (m.find()) {
	    String url = m.group(1);
	    m.appendReplacement(sb, Matcher.quoteReplacement(url.toLowerCase().startsWith("www.") ? "https://" + url : url));
	}
	m.appendTail(sb);
	return sb.toString();
    }

    /**
     * Adds the message to rm, each link as its own part that opens it when clicked.
     */
    public void convertHoverOver(RawMessage rm, String message, Player player) {
	Matcher m = urlPattern.matcher(message);
	int last = 0;
	while (m.find()) {
	    if (m.start() > last)
		rm.addText(CMIChatColor.translate(message.substring(last, m.start())));
	    String url = m.group(1);
	    String full = url.toLowerCase().startsWith("www.") ? "https://" + url : url;
	    rm.addText(url).addHover(full);
	    if (clickableLinks)
		rm.addUrl(full);
	    last = m.end();
	}
	if (last < message.length())
	    rm.addText(CMIChatColor.translate(message.substring(last)));
    }

    /**
     * Sends a private message: the writer sees the msg command's SenderMsg, the receiver (the
     * console when target is null) its TargetMsg, unless the chat filter kept the message from
     * others. Both can then reply to each other.
     */
    public void sendMessage(CommandSender sender, Player target, String message, boolean allowFilterBlock) {
	CommandSender receiver = target == null ? Bukkit.getConsoleSender() : target;
	Snd snd = new Snd().setSender(sender).setTarget(receiver);
	String toSender = CMILC.getIM("msg", "SenderMsg", snd).replace("[message]", message);
	CMILC.sendMessage(sender, toSender, false, false, true, false);
	if (allowFilterBlock) {
	    String toTarget = CMILC.getIM("msg", "TargetMsg", snd).replace("[message]", message);
	    CMILC.sendMessage(receiver, toTarget, false, false, true, false);
	    CMIMessageReplies.setMessageReplyTo(receiver.getName(), sender.getName());
	}
	CMIMessageReplies.setMessageReplyTo(sender.getName(), receiver.getName());
    }

    /**
     * The writer's side of a private message to a player on another server of the network.
     */
    public void sendMessage(String senderName, String targetName, String message) {
	CommandSender sender = Bukkit.getPlayerExact(senderName);
	if (sender == null)
	    sender = Bukkit.getConsoleSender();
	Snd snd = new Snd().setSender(sender);
	// The receiver's name goes in before the Snd, which has no target here.
	String toSender = CMILC.getIM("msg", "SenderMsg", "[playerDisplayName]", targetName, "[playerName]", targetName, snd).replace("[message]", message);
	CMILC.sendMessage(sender, toSender, false, false, true, false);
	CMIMessageReplies.setMessageReplyTo(sender.getName(), targetName);
    }

    /**
     * The chat rooms by lower case name. Empty rooms whose keep-alive time is over are removed
     * first.
     */
    public Map<String, CMIChatRoom> getChatRooms() {
	Iterator<CMIChatRoom> it = chatRooms.values().iterator();
	while (it.hasNext()) {
	    CMIChatRoom one = it.next();
	    if (one.isPersistent() || !one.getUsers().isEmpty())
		continue;
	    if (one.getKeepAliveUntil() > 0 && one.getKeepAliveUntil() < System.currentTimeMillis())
		it.remove();
	}
	return chatRooms;
    }

    public CMIChatRoom getChatRoom(String name) {
	if (name == null)
	    return null;
	return getChatRooms().get(name.toLowerCase());
    }

    /**
     * Makes a chat room owned by the user and puts the user in it.
     */
    public CMIChatRoom createChatRoom(CMIUser user, String name, boolean privateRoom, boolean locked, boolean persistent) {
	CMIChatRoom room = new CMIChatRoom(name, user.getUniqueId(), privateRoom, locked, persistent);
	chatRooms.put(name.toLowerCase(), room);
	joinChatRoom(user, name);
	return room;
    }

    /**
     * Puts the user in the named room; false when there is no such room.
     */
    public boolean joinChatRoom(CMIUser user, String name) {
	CMIChatRoom room = getChatRoom(name);
	if (room == null)
	    return false;
	room.addUser(user);
	user.setChatRoom(room);
	return true;
    }

    /**
     * The public chat format as the server uses it: %1$s for the writer's display name and %2$s
     * for the message.
     */
    public String getBukkitFormat(Player player) {
	String format = CMIChatColor.translate(publicFormat.replace("%", "%%"));
	return format.replace("[playerDisplayName]", "%1$s").replace("[message]", "%2$s").replace("[playerName]", player.getName());
    }
}
