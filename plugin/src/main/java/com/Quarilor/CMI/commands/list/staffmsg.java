/*
 * Sends staff-channel chat and switches players in and out of persistent staff chat. perform joins
 * all arguments into one message. From a player, the exact words toggle, on or off edit the UUID
 * collection held by the chat format manager. Any other text is sent as a hoverable, clickable raw
 * message to each online player holding the command permission, and to the sender. A
 * colour-translated copy goes to the console. sendStaffMsg delivers text that carries only a
 * writer's name to the same permitted players and the console.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import com.Quarilor.CMI.utils.Util;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class staffmsg implements Cmd {
    @Override
    public void getExtra(ConfigReader cfg) {
	cfg.get("message", "&2[Staff]&4[&7[senderDisplayName]&4]&r&c [message]");
	cfg.get("toggledOn", "&ePersistent staff chat have been started. You can now write messages in public chat.");
	cfg.get("toggledOff", "&eToggled off Persistent staff chat");
    }

    @Override
    @CAnnotation(info = "&eSends message to staff chanell", args = "[message/toggle/on/off]", priority = 48, tab = "toggle%%on%%off", explanation = {}, regVar = -100, consoleVar = -100)
    public Boolean perform(final CMI plugin, final CommandSender sender, final String[] args) {

	String message = "";
	// Arguments are joined with single spaces, e.g. ["hi","all"] gives "hi all"; with no arguments
	// the message is empty and is still broadcast.
	for (String one : args) {
	    if (!message.isEmpty())
		message += " ";
	    message += one;
	}

	// The sender is both sender and target, so the template placeholders such as
	// [senderDisplayName] resolve from the writer.
	Snd sn = new Snd();
	sn.setSender(sender);
	sn.setTarget(sender);

	// Keywords count only for players, so a console typing "toggle" broadcasts that word instead.
	if (message.equalsIgnoreCase("toggle") && sender instanceof Player) {
	    UUID uuid = ((Player) sender).getUniqueId();

	    if (!plugin.getChatFormatManager().getStaffChats().contains(uuid)) {
		plugin.getChatFormatManager().getStaffChats().add(uuid);
		plugin.info(this, sender, "toggledOn");
	    } else {
		plugin.getChatFormatManager().getStaffChats().remove(uuid);
		plugin.info(this, sender, "toggledOff");
	    }
	    return true;
	} else if (message.equalsIgnoreCase("on") && sender instanceof Player) {
	    UUID uuid = ((Player) sender).getUniqueId();

	    // Unlike toggle, on and off add or remove without checking current membership.
	    plugin.getChatFormatManager().getStaffChats().add(uuid);
	    plugin.info(this, sender, "toggledOn");
	    return true;
	} else if (message.equalsIgnoreCase("off") && sender instanceof Player) {
	    UUID uuid = ((Player) sender).getUniqueId();
	    plugin.getChatFormatManager().getStaffChats().remove(uuid);
	    plugin.info(this, sender, "toggledOff");
	    return true;
	}

	// For the console copy, colour codes are stripped from the user's text before the template's &
	// codes are translated.
	String format = ChatColor.translateAlternateColorCodes('&', plugin.getIM(staffmsg.this, "message", sn, "[message]", ChatColor.stripColor(message)));

	for (Player pl : Bukkit.getOnlinePlayers()) {
	    // The name check lets the sender see their own message even without the permission.
	    if (PermissionsManager.CMIPerm.command_$1.hasPermission(pl, new String[] { this.getClass().getSimpleName() }) || pl.getName().equals(sender.getName())) {
		RawMessage rm = new RawMessage();
		String hover = plugin.getMsg(LC.Chat_staffHover);
		// Placeholders resolve against the sending player, or null when the console sends.
		hover = plugin.getPlaceholderAPIManager().updatePlaceHolders(sender instanceof Player ? (Player) sender : null, hover);

		CMIUser user = plugin.getPlayerManager().getUser(sender instanceof Player ? (Player) sender : null);

		// When a user record exists, clicking suggests "/msg <display name> " to reply privately;
		// this copy keeps the message's colour codes.
		rm.add(plugin.getIM(staffmsg.this, "message", sn, "[message]", message), hover, null, user == null ? null : "/msg " + ChatColor.stripColor(user.getDisplayName()) + " ");
		rm.show(pl);
	    }
	}

	Bukkit.getConsoleSender().sendMessage(format);

	return true;

    }

    /**
     * Shows a staff message written on another server of the network (only the writer's name
     * is known there) to the staff here and the console.
     */
    public static void sendStaffMsg(CommandSender sender, String senderName, String message) {
	// Both name placeholders get senderName, since only that name is available here.
	String text = CMILC.getIM(staffmsg.class.getSimpleName(), "message", "[senderDisplayName]", senderName, "[senderName]", senderName, "[message]", message);
	for (Player pl : Bukkit.getOnlinePlayers()) {
	    if (PermissionsManager.CMIPerm.command_$1.hasPermission(pl, new String[] { staffmsg.class.getSimpleName() }))
		CMILC.sendMessage(pl, text, false);
	}
	Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', text));
    }

}
