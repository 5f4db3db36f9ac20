/*
 * Implements a command that lists players with active alerts and clears one on request. perform
 * reads each argument as a UUID or an action name, then either prints every unexpired alert or
 * deletes one. Each listed line carries a clickable delete command naming that player's UUID; a
 * delete clears the user's alert and then passes this command back to plugin.performCommand.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;

import java.util.HashSet;
import java.util.UUID;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.Time.CMITimeManager;

import org.bukkit.command.CommandSender;

public class alertlist implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
	cfg.get("list", " &e[place]. &6[playerDisplayName] &e[time] &7Reason: [reason]");
    }
    
    private enum Action {
	list, delete;
	/**
	 * Matching ignores case; no match gives null, which perform turns into list.
	 */
	public static Action getByName(String name) {
	    for (Action s : Action.values()) {
		if (s.name().equalsIgnoreCase(name))
		    return s;
	    }
	    return null;
	}
    }
    
    @Override
    @CAnnotation(priority = 70, info = "&eLists all recorded alerts", args = "", regVar = { 0, 1, 2 }, consoleVar = { 0, 1,
	    2 }, others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	if (plugin.getPlayerManager().getAlerts().isEmpty()) {
	    plugin.sendMessage(sender, LC.info_nothingToShow);
	    return null;
	}
	
	UUID uuid = null;
	Action v = Action.list;
	
	// Each argument is either a UUID or an action name
	for (String one : args) {
	    try {
		// The last argument that parses as a UUID wins, and any other argument sets the action, so
		// "delete <uuid>" fills both.
		uuid = UUID.fromString(one);
	    } catch (Throwable e) {
		v = Action.getByName(one);
	    }
	}
	
	if (v == null)
	    v = Action.list;
	
	switch (v) {
	case list:
	    int place = 0;
	    LC.info_Spliter.sendMessage(sender);

	    // Walking a copy lets removeAlert run inside the loop without changing the set being
	    // iterated.
	    for (UUID uuid1 : new HashSet<UUID>(plugin.getPlayerManager().getAlerts())) {
		CMIUser user = plugin.getPlayerManager().getUser(uuid1);

		// Alerts with no end time or a past end are removed and skipped, so place numbers only the
		// shown lines.
		if (user.getAlertUntil() == null || user.getAlertUntil() < System.currentTimeMillis()) {
		    plugin.getPlayerManager().removeAlert(uuid1);
		    continue;
		}

		++place;

		Snd snd = new Snd();
		snd.setTarget(user);
		snd.setSender(sender);

		RawMessage rm = new RawMessage();

		// Time shows what remains, for example an end 90000 ms from now.
		rm.addText(plugin.getIM(this, "list", "[place]", place, "[reason]", user.getAlertReason() == null ? "N/A" : user.getAlertReason(), "[time]", CMITimeManager.to24hourShort(user.getAlertUntil() - System.currentTimeMillis()), snd));
		rm.addText(LC.modify_deleteSymbol.getLocale());	
		rm.addHover(LC.modify_deleteSymbolHover.getLocale("[text]", ""));
		// Builds the label, then "alertlist delete" and the UUID, which the argument loop parses
		// back.
		rm.addCommand(CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + " " +Action.delete.toString()+ " " + uuid1);
		rm.show(sender);
	    }
	    break;
	case delete:
	    if (uuid == null) {
		return false;
	    }

	    CMIUser user = plugin.getPlayerManager().getUser(uuid);
	    if (user != null)
		user.removeAlert();

	    plugin.performCommand(sender, this);
	    break;
	default:
	    break;
	}

	return true;
    }
}
