package com.Quarilor.CMI.Modules.ChatFormat;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIMessageReplies;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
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
    private Long chatMutedUntil = null;
    private String chatMutedReason = "";
    private final Set<UUID> staffChats = ConcurrentHashMap.newKeySet();

    /**
     * What clicking a chat line of a kind does.
     */
    public enum chatClickAction {
	/** A help request: clicking it starts a private message to the one who asked. */
	helpop;

	public void updateClickAction(RawMessage rm, CMIUser user) {
	    if (user == null)
		return;
	    switch (this) {
	    case helpop:
		rm.addSuggestion("/msg " + user.getName() + " ");
		break;
	    }
	}
    }

    /**
     * What clicking the writer's part of a chat line puts into the reader's chat line.
     */
    public enum chatReplySuggestion {
	/** A line from Discord: a private message to the writer's game account. */
	discord;

	public String getSuggestion(CMIUser user) {
	    return user == null ? "" : "/msg " + user.getName() + " ";
	}
    }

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
	loadChatRooms();
    }

    private File getChatRoomsFile() {
	return new File(plugin.getDataFolder(), "Saves" + File.separator + "ChatRooms.yml");
    }

    /**
     * Reads the persistent chat rooms kept in Saves/ChatRooms.yml; rooms already open stay as
     * they are.
     */
    private void loadChatRooms() {
	YamlConfiguration cfg = YamlConfiguration.loadConfiguration(getChatRoomsFile());
	for (String key : cfg.getKeys(false)) {
	    ConfigurationSection one = cfg.getConfigurationSection(key);
	    if (one == null || chatRooms.containsKey(key.toLowerCase()))
		continue;
	    UUID owner = null;
	    try {
		owner = UUID.fromString(one.getString("Owner", ""));
	    } catch (IllegalArgumentException e) {
	    }
	    chatRooms.put(key.toLowerCase(), new CMIChatRoom(one.getString("Name", key), owner, one.getBoolean("Private"), one.getBoolean("Locked"), true));
	}
    }

    /**
     * Writes the persistent chat rooms to Saves/ChatRooms.yml.
     */
    private void saveChatRooms() {
	YamlConfiguration cfg = new YamlConfiguration();
	for (Map.Entry<String, CMIChatRoom> one : chatRooms.entrySet()) {
	    CMIChatRoom room = one.getValue();
	    if (!room.isPersistent())
		continue;
	    cfg.set(one.getKey() + ".Name", room.getChatName());
	    cfg.set(one.getKey() + ".Owner", room.getOwner() == null ? null : room.getOwner().toString());
	    cfg.set(one.getKey() + ".Private", room.isPrivate());
	    cfg.set(one.getKey() + ".Locked", room.isLocked());
	}
	try {
	    getChatRoomsFile().getParentFile().mkdirs();
	    cfg.save(getChatRoomsFile());
	} catch (java.io.IOException e) {
	    plugin.consoleMessage("&cCould not save chat rooms: " + e.getMessage());
	}
    }

    // Muted public chat

    /**
     * Mutes public chat until that time (milliseconds); null unmutes it.
     */
    public void setChatMutedUntil(Long until) {
	chatMutedUntil = until;
    }

    public Long getChatMutedUntil() {
	return chatMutedUntil;
    }

    public boolean isChatMuted() {
	return chatMutedUntil != null && chatMutedUntil > System.currentTimeMillis();
    }

    public void setChatMutedReason(String reason) {
	chatMutedReason = reason == null ? "" : reason;
    }

    public String getChatMutedReason() {
	return chatMutedReason;
    }

    /**
     * The players whose public chat goes to the staff channel.
     */
    public Set<UUID> getStaffChats() {
	return staffChats;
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
	// A receiver who ignores the writer, or is in silence mode, looks offline to the writer.
	CMIUser targetUser = target == null ? null : plugin.getPlayerManager().getUser(target);
	if (targetUser != null && sender instanceof Player && (targetUser.isIgnoring(((Player) sender).getUniqueId())
	    && !PermissionsManager.CMIPerm.command_ignore_bypass.hasPermission(sender) || targetUser.isSilenceMode()
		&& !PermissionsManager.CMIPerm.command_silence_bypass.hasPermission(sender))) {
	    LC.info_NotOnline.sendMessage(sender);
	    return;
	}
	CommandSender receiver = target == null ? Bukkit.getConsoleSender() : target;
	Snd snd = new Snd().setSender(sender).setTarget(receiver);
	String toSender = CMILC.getIM("msg", "SenderMsg", snd).replace("[message]", message);
	CMILC.sendMessage(sender, toSender, false, false, true, false);
	if (allowFilterBlock) {
	    String toTarget = CMILC.getIM("msg", "TargetMsg", snd).replace("[message]", message);
	    CMILC.sendMessage(receiver, toTarget, false, false, true, false);
	    CMIMessageReplies.setMessageReplyTo(receiver.getName(), sender.getName());
	    informSpies(sender, receiver, snd, message);
	}
	CMIMessageReplies.setMessageReplyTo(sender.getName(), receiver.getName());
    }

    /**
     * Shows a private message to the online players who spy on them (socialspy), but not to the
     * two who wrote and got it.
     */
    private void informSpies(CommandSender sender, CommandSender receiver, Snd snd, String message) {
	String line = null;
	for (Player one : Bukkit.getOnlinePlayers()) {
	    if (one.equals(sender) || one.equals(receiver) || !plugin.getPlayerManager().isSocialSpy(one.getUniqueId()))
		continue;
	    if (line == null)
		line = CMILC.getIM("socialspy", "msg", snd).replace("[message]", message);
	    CMILC.sendMessage(one, line, false, false, true, false);
	}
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
     * Shows a public chat line written on another server of the network (formatted there) to
     * everyone here and the console.
     */
    public void broadcastBungeeMessage(String senderName, String message) {
	for (Player one : Bukkit.getOnlinePlayers())
	    CMILC.sendMessage(one, message, false, false, true, false);
	CMILC.sendMessage(Bukkit.getConsoleSender(), message, false, false, true, false);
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
	if (persistent)
	    saveChatRooms();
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
     * The public chat format of the player's group (every group has the one Format), written with
     * {displayName} and {message}; [playerName] is filled in when the player is known.
     */
    public String getGroupFormat(Player player) {
	String format = publicFormat.replace("[playerDisplayName]", "{displayName}").replace("[message]", "{message}");
	return player == null ? format : format.replace("[playerName]", player.getName());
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
