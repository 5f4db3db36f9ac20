package com.Quarilor.CMI.Containers;

import net.Quarilor.CMILib.Colors.CMIChatColor;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Who a message is about, for the placeholders of the locale texts: the sender ([senderName],
 * [senderDisplayName] …), the target ([playerName], [playerDisplayName], also written [target…])
 * and a third party, the source ([sourceName], [sourceDisplayName] …; the sender's when no source is
 * set). Passed among the variables of a locale call.
 */
public class Snd {

    private final SndUser sender = new SndUser("sender", "source");
    private final SndUser target = new SndUser("target", "player");
    private final SndUser source = new SndUser("source");

    public Snd() {
    }

    public Snd(CommandSender sender, CommandSender target) {
	setSender(sender);
	setTarget(target);
    }

    // Sender

    public Snd setSender(CommandSender sender) {
	if (sender instanceof Player)
	    this.sender.set((Player) sender);
	else
	    this.sender.set(sender);
	return this;
    }

    public Snd setSender(Player player) {
	sender.set(player);
	return this;
    }

    public Snd setSender(CMIUser user) {
	sender.set(user);
	return this;
    }

    public Snd setSender(OfflinePlayer player) {
	return setSender(userOf(player));
    }

    public Snd setSenderName(String name) {
	sender.setName(name);
	return this;
    }

    public SndUser getSender() {
	return sender;
    }

    public CMIUser getSenderUser() {
	return sender.getUser();
    }

    // Target

    public Snd setTarget(CommandSender target) {
	if (target instanceof Player)
	    this.target.set((Player) target);
	else
	    this.target.set(target);
	return this;
    }

    public Snd setTarget(Player player) {
	target.set(player);
	return this;
    }

    public Snd setTarget(CMIUser user) {
	target.set(user);
	return this;
    }

    public Snd setTarget(OfflinePlayer player) {
	if (player instanceof Player)
	    return setTarget((Player) player);
	return setTarget(userOf(player));
    }

    public Snd setTargetName(String name) {
	target.setName(name);
	return this;
    }

    public SndUser getTarget() {
	return target;
    }

    public CMIUser getTargetUser() {
	return target.getUser();
    }

    public void resetTarget() {
	target.reset();
    }

    // Source

    public Snd setSource(CommandSender source) {
	if (source instanceof Player)
	    this.source.set((Player) source);
	else
	    this.source.set(source);
	return this;
    }

    public Snd setSource(Player player) {
	source.set(player);
	return this;
    }

    public Snd setSource(CMIUser user) {
	source.set(user);
	return this;
    }

    public Snd setSourceName(String name) {
	source.setName(name);
	return this;
    }

    public SndUser getSource() {
	return source;
    }

    public CMIUser getSourceUser() {
	return source.getUser();
    }

    // Values for the placeholders

    public String getSenderName() {
	return nameOf(sender, false);
    }

    public String getSenderDisplayName() {
	return nameOf(sender, true);
    }

    public String getTargetName() {
	return nameOf(target, false);
    }

    public String getTargetDisplayName() {
	return nameOf(target, true);
    }

    public String getSourceName() {
	return nameOf(source, false);
    }

    public String getSourceDisplayName() {
	return nameOf(source, true);
    }

    /**
     * Fills every sender, target and source placeholder of the text: names, display names,
     * prefixes, and for players also health, place and the like.
     */
    public String updateLocale(String text) {
	return updateLocale(text, null);
    }

    /**
     * @param viewer who reads the text: a target it cannot see is shown as offline
     */
    public String updateLocale(String text, CommandSender viewer) {
	if (text == null || !text.contains("["))
	    return text;
	text = source.updateLocale(text, viewer);
	text = sender.updateLocale(text, viewer);
	return target.updateLocale(text, viewer);
    }

    private static String nameOf(SndUser one, boolean display) {
	CMIUser user = one.getUser();
	if (user != null) {
	    if (display) {
		String name = user.getDisplayName(true);
		if (name != null)
		    return name;
	    }
	    if (user.getName() != null)
		return user.getName();
	}
	if (one.getCommandSender() != null) {
	    if (display && one.getCommandSender() instanceof Player)
		return ((Player) one.getCommandSender()).getDisplayName();
	    return one.getCommandSender().getName();
	}
	return one.getName() == null ? "" : CMIChatColor.translate(one.getName());
    }

    private static CMIUser userOf(OfflinePlayer player) {
	if (player == null)
	    return null;
	CMIUser user = CMIUser.getUser(player.getUniqueId());
	if (user == null && player.getName() != null)
	    user = CMIUser.getUser(player.getName());
	return user;
    }
}
