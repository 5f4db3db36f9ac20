/*
 * Sends a help request from any sender to every online player who holds the helpop inform
 * permission, as a chat line with a hover text and a click action. It counts the recipients, and
 * if none remain it tells the sender that no staff are online. Otherwise it echoes the message or
 * a confirmation to the sender and logs a color-stripped copy to the console.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Config;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.ChatFormat.ChatFormatManager;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Messages.CMIMessages;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class helpop implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
	cfg.get("message",
		"{gcd}[Help]{gcw}[{gcn}[senderDisplayName]{gcw}]&r{gcd} [message]");
	cfg.get("feedback",
		"{gcd}[Help]{gcn}Your question was submitted to online staff");
	cfg.get("offline",
		"{gcd}[Help]{gcn}There are no staff members currently online, try later");
    }

    @Override
    @CAnnotation(info = "Sends message for help to staff members", args = "[message]", explanation = "Requires cmi.command.helpop.inform too see messages", regVar = -100, consoleVar = -100, ignoreHelpPage = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	// Arguments are joined with single spaces, so no arguments give an empty message.
	String msg = "";
	for (String one : args) {
	    if (!msg.isEmpty())
		msg += " ";
	    msg += one;
	}

	Snd snd = new Snd();
	snd.setSender(sender);
	snd.setTarget(sender);

	// The console copy strips color codes from the sender's text before inserting it, so only the
	// template's colors are translated.
	String consoleMsg = CMIChatColor.translate(CMILC.getIM(this, "message",
		snd, "[message]", CMIChatColor.stripColor(msg)));

	int notified = 0;
	for (Player pl : Bukkit.getOnlinePlayers()) {
	    if (PermissionsManager.CMIPerm.command_helpop_inform.hasPermission(pl)) {

		// With helpopfeedbackMessage on, the sender is skipped and not counted; with it off, a
		// line is built and counted for them, but the show call below skips them.
		if (pl.getName().equals(sender.getName()) && Config.helpopfeedbackMessage)
		    continue;

		RawMessage rm = new RawMessage();

		String hover = CMILC.Chat_helpopHover.getLocale();

		hover = plugin.getPlaceholderAPIManager().updatePlaceHolders(
			sender instanceof Player ? (Player) sender : null, hover);

		CMIUser u = plugin.getPlayerManager().getUser(
			sender instanceof Player ? (Player) sender : null);

		// When the message holds a URL, the template is filled with an empty message and the text
		// is then added by convertHoverOver; otherwise the text goes straight into the template.
		if (plugin.getChatFormatManager().containsUrl(msg)) {
		    rm.addText(
			    CMILC.getIM(this, "message", snd, "[message]", "")).addHover(
				    hover);

		    ChatFormatManager.chatClickAction.helpop.updateClickAction(rm, u);

		    plugin.getChatFormatManager()
			    .convertHoverOver(
				    rm,
				    msg,
				    (sender instanceof Player ? (Player) sender : null));

		} else {
		    rm.addText(CMILC.getIM(this, "message", snd, "[message]", msg))
			    .addHover(hover);

		    ChatFormatManager.chatClickAction.helpop.updateClickAction(rm, u);
		}
		if (!pl.getName().equals(sender.getName()))
		    rm.show(pl);

		notified++;

		// A vanished recipient whom a player sender cannot see is not counted, so the sender is
		// told no staff are online when only such staff received the request.
		if (CMIUser.getUser(pl).isVanished() && sender instanceof Player
			&& !((Player) sender).canSee(pl))
		    notified--;
	    }
	}
	if (notified == 0) {
	    CMILC.info(this, sender, "offline");
	    return null;
	}
	// The sender sees the full formatted line when the feedback setting is off or when they hold
	// the inform permission themselves; otherwise they get the short feedback message.
	if (!Config.helpopfeedbackMessage
		|| PermissionsManager.CMIPerm.command_helpop_inform.hasPermission(sender)) {

	    RawMessage rm = new RawMessage();

	    String hover = CMILC.Chat_helpopHover.getLocale();

	    hover = plugin.getPlaceholderAPIManager().updatePlaceHolders(
		    sender instanceof Player ? (Player) sender : null, hover);

	    CMIUser u = plugin.getPlayerManager().getUser(
		    sender instanceof Player ? (Player) sender : null);

	    if (plugin.getChatFormatManager().containsUrl(msg)) {
		rm.addText(CMILC.getIM(this, "message", snd, "[message]", ""))
			.addHover(hover);

		ChatFormatManager.chatClickAction.helpop.updateClickAction(rm, u);

		plugin.getChatFormatManager()
			.convertHoverOver(rm, msg,
				(sender instanceof Player ? (Player) sender : null));

	    } else {
		rm.addText(
			CMILC.getIM(this, "message", snd, "[message]", msg)).addHover(
				hover);

		ChatFormatManager.chatClickAction.helpop.updateClickAction(rm, u);
	    }
	    rm.show(sender);
	} else
	    CMILC.info(this, sender, "feedback");

	CMIMessages.consoleMessage(consoleMsg);

	return true;
    }
}
