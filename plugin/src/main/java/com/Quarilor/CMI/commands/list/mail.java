/*
 * Handles the player mail command. It parses the arguments into an action, a target player name, a
 * numeric id, a page number and free message text, then resolves the target user. Depending on the
 * action it lists that user's stored mails page by page with delete buttons, appends a new mail,
 * clears every mail, or removes one mail by its 1-based position. Message templates are registered
 * in getExtra and looked up by key in perform through plugin.info and plugin.getIM. Each change to
 * the mail list is followed by addForDelayedSave on the user.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import net.Quarilor.CMILib.Container.PageInfo;
import com.Quarilor.CMI.Containers.PlayerMail;
import com.Quarilor.CMI.Containers.Snd;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.utils.DateFormat;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class mail implements Cmd {

    /**
     * Registers the default message templates by key. Bracketed placeholders are filled in
     * perform, for example [id] and [mail] for the "list" template.
     */
    @Override
    public void getExtra(ConfigReader cfg) {
	cfg.get("sentMail", "&eSent email to &6[playerDisplayName]");
	cfg.get("gotMail", "!actionbar!&eYou received mail from &6[senderDisplayName]");
	cfg.get("clearMail", "&eAll mails have been removed");
	cfg.get("removedMail", "&eRemoved mail");
	cfg.get("noMailsById", "&eThere is no mails by this id for player");
	cfg.get("noMails", "&eThere are no mails");
	cfg.get("mailHover", "&e[senderName] /n &e[time]");
	cfg.get("list", "&6[id]. &7[senderDisplayName] &e- [mail] ");
	cfg.get("waitingMail", "&eYou have &6[amount] &emails. Click to check them out.");
    }

    private enum Action {
	List, Send, Clear, Remove,
    }

    @Override
    @CAnnotation(priority = 180, info = "&eCheck or send mail", args = "[send/clear/read] [playerName] (message)", tab = { "send%%clear%%read", "playername" }, explanation = {}, regVar = -666, consoleVar = -100)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	Action action = null;

	int id = 0;

	String playerName = null;

	String message = "";

	int page = 1;

	// Each argument is tested in a fixed order: action keyword, then a "-p" page flag, then an
	// integer id, and otherwise it is a word. Keywords match case-insensitively, and a later
	// keyword overrides an earlier one.
	for (String oneArg : args) {
	    switch (oneArg.toLowerCase()) {
	    case "remove":
		action = Action.Remove;
		continue;
	    case "list":
		action = Action.List;
		continue;
	    case "read":
		action = Action.List;
		continue;
	    case "send":
		action = Action.Send;
		continue;
	    case "clear":
		action = Action.Clear;
		continue;
	    default:
		break;
	    }

	    // "-p3" sets page 3. If the rest is not a number, as in "-pabc", the argument falls
	    // through and is tried as an id or a word.
	    if (oneArg.startsWith("-p")) {
		try {
		    page = Integer.parseInt(oneArg.replace("-p", ""));
		    continue;
		} catch (NumberFormatException e) {
		}
	    }

	    // Any other number overwrites id, so "mail remove Alex 2" gives id 2. Numbers never become
	    // part of the message text.
	    try {
		id = Integer.parseInt(oneArg);
	    } catch (NumberFormatException e) {
		// The first word seen after an action, and before any message text, becomes the player
		// name; every later word is joined with single spaces. For example, "send Alex hi there"
		// gives playerName "Alex" and message "hi there". Words before any action go straight into
		// the message.
		if (message.isEmpty() && playerName == null && action != null) {
		    playerName = oneArg;
		} else {
		    message += !message.isEmpty() ? " " : "";
		    message += oneArg;
		}
	    }
	}
	if (action == null)
	    action = Action.List;

	// The last flag passed to getUser is true for every action except Send. A null result ends the
	// command with true.
	CMIUser user = plugin.getUser(sender, playerName, this, !action.equals(Action.Send));

	if (user == null)
	    return true;

	switch (action) {
	case Clear:
	    user.getMails().clear();
	    plugin.info(this, sender, "clearMail");
	    user.addForDelayedSave();
	    return true;
	case List:
	    List<PlayerMail> mails = user.getMails();
	    if (mails.isEmpty()) {
		plugin.info(this, sender, "noMails");
		return true;
	    }
	    // Ten mails per page. Entries before the requested page fail isEntryOk and are skipped,
	    // and the loop stops once isBreak reports the page is full.
	    PageInfo pi = new PageInfo(10, mails.size(), page);

	    for (PlayerMail one : mails) {
		if (!pi.isEntryOk())
		    continue;
		if (pi.isBreak()) {
		    break;
		}
		RawMessage rm = new RawMessage();
		Snd s = new Snd();
		// A mail stores its sender only as a name. "Console" maps back to the console sender, and
		// any other name is looked up as a user so that sender placeholders resolve in the
		// templates.
		if (one.getSender().equalsIgnoreCase("Console")) {
		    s.setSender(Bukkit.getConsoleSender());
		} else {
		    s.setSender(plugin.getPlayerManager().getUser(one.getSender()));
		}
		s.setTarget(sender);
		s.setSenderName(one.getSender());

		// For a player viewer whose mail contains a URL, [mail] is left empty and the text is
		// appended by convertHoverOver. Otherwise the text is inserted with & colour codes
		// translated.
		if (sender instanceof Player && plugin.getChatFormatManager().containsUrl(one.getMessage())) {
		    rm.add(plugin.getIM(this, "list", s, "[id]", pi.getPositionForOutput(), "[mail]", ""),
			plugin.getIM(this, "mailHover", s, "[time]", DateFormat.MiliToDate(one.getTime())));
		    plugin.getChatFormatManager().convertHoverOver(rm, one.getMessage(), (Player) sender);
		} else
		    rm.add(plugin.getIM(this, "list", s, "[id]", pi.getPositionForOutput(), "[mail]", ChatColor.translateAlternateColorCodes('&', one.getMessage())),
			plugin.getIM(this, "mailHover", s, "[time]", DateFormat.MiliToDate(one.getTime())));

		// The delete button runs "cmi mail remove <user> <position>". The position shown is the
		// same 1-based number that the Remove branch turns back into a list index.
		rm.add(plugin.getMsg(LC.modify_deleteSymbol), plugin.getMsg(LC.modify_deleteSymbolHover, "[text]", ""), "cmi mail remove " + user.getName() + " " + pi.getPositionForOutput());

		rm.show(sender);
	    }
	    // The page links rebuild this command from the command label and the class name, adding
	    // "list" and the user name, with "-p" as the page flag.
	    plugin.ShowPagination(sender, pi, plugin.getCommandManager().getLabel() + " " + this.getClass().getSimpleName() + " list " + user.getName(), "-p");

	    return true;
	case Send:
	    // Sending without any message text returns false.
	    if (message.isEmpty()) {
		return false;
	    }
	    // Stores the sender's name with the current time in milliseconds. The listing later
	    // resolves this name back into a sender.
	    PlayerMail pm = new PlayerMail(sender.getName(), System.currentTimeMillis(), message);
	    user.addMail(pm, true);

	    Snd s2 = new Snd().setSender(sender).setTarget(user);

	    plugin.info(this, sender, "sentMail", s2);
	    if (user.isOnline()) {
		plugin.info(this, user.getPlayer(), "gotMail", s2);
	    }
	    user.addForDelayedSave();
	    return true;
	case Remove:
	    PlayerMail removed = null;
	    try {
		// id is 1-based. With no number given, id is 0 and the index becomes -1; the exception is
		// swallowed, removed stays null, and "noMailsById" is shown.
		removed = user.getMails().remove(id - 1);
	    } catch (Exception e) {
	    }
	    if (removed != null) {
		user.addForDelayedSave();
		plugin.info(this, sender, "removedMail");
	    } else {
		plugin.info(this, sender, "noMailsById");
	    }
	    return true;
	default:
	    break;
	}
	return true;
    }
}
