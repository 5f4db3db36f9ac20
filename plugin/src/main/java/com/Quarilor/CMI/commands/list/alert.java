/*
 * Keeps a list of players whose next login should alert administrators, with add, remove and list
 * actions. Adding stores an expiry timestamp and an optional reason on the player's user record.
 * Listing prunes expired entries and prints each remaining one as a clickable row: its delete
 * symbol removes the alert and its add symbol extends it by a day. Add and remove both finish by
 * calling perform again with a list action to refresh the display.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Config;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.RawMessages.RawMessageCommand;
import net.Quarilor.CMILib.Time.CMITimeManager;

import org.bukkit.command.CommandSender;

public class alert implements Cmd {

    /**
     * Registers the default locale lines; "inform" is a multi-line list, and the rest are single
     * lines.
     */
    @Override
    public void getExtra(ConfigReader config) {

	List<String> inform = new ArrayList<>();
	inform.add("{gcp}!Alert!******** {gcs}[name] {gcw}just logged in! {gcp}*******!Alert!");
	config.get("inform", inform);

	config.get("reason", "{gcp}Alert reason: {gcs}[reason]");

	config.get("removed", "{gcs}[playerDisplayName] {gcp}removed from alert list");

	config.get("added", "{gcp}Alert message will be sent to all administrators, if {gcs}[playerDisplayName] {gcp}join's in next 24Hours");

	config.get("online", "{gcs}[playerDisplayName] {gcp}already online");

	config.get("add", "{gcu}Add extra day");

	config.get("list", " {gcs}[place]. {gcs}[playerDisplayName] {gcs}[time] {gcn}Reason: [reason]");
    }

    @Override
    @CAnnotation(priority = 70, info = "Alerts administration on players login", args = "[add/list/remove] [playerName] (reason) (-s)", tab = {
	"add%%list%%remove", "playerName"
    }, explanation = {
	"{gcp}Permissions:", "{gcs}command.alert.info.inform {gcp}- to see alerts on player login"
    }, others = false)
    public Boolean perform(final CMI plugin, final CommandSender sender, final String[] args) {
	String user = null;
	UUID uuid = null;
	Action action = null;

	String reason = "";

	boolean silent = false;

	// Tokens are claimed in order: "-s", the first valid UUID, the first action name, then the
	// player name, with every token after the name joined into the reason.
	for (String one : args) {
	    switch (one.toLowerCase()) {
	    case "-s":
		if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
		    silent = true;
		continue;
	    }

	    if (uuid == null) {
		try {
		    uuid = UUID.fromString(one);
		    continue;
		} catch (Throwable e) {
		}
	    }

	    if (action == null) {
		action = Action.getByName(one);
		if (action != null)
		    continue;
	    }

	    if (user == null) {
		user = one;
	    } else {
		if (!reason.isEmpty())
		    reason += " ";
		reason += one;
	    }

	}

	// If no action is given, the command lists alerts.
	if (action == null)
	    action = Action.list;

	switch (action) {
	case add:

	    CMIUser targert = plugin.getPlayerManager().getUser(user);
	    if (targert == null) {
		LC.info_NoPlayer.sendMessage(sender);
		return false;
	    }

	    // An empty reason is stored as null, which the list then shows as "N/A".
	    if (reason.isEmpty())
		reason = null;

	    // Targeting yourself reports wrong usage without a message.
	    if (targert.getName().equalsIgnoreCase(sender.getName()))
		return false;

	    if (targert.isOnline()) {
		if (!silent)
		    CMILC.info(this, sender, "online", targert);
		return null;
	    }
	    // Config.alertTimer is counted in minutes, so a value of 1440 gives 60000 * 1440 =
	    // 86400000 ms, an alert lasting 24 hours from now.
	    targert.setAlertUntil(System.currentTimeMillis() + (60000L * Config.alertTimer));
	    targert.setAlertReason(reason);
	    if (!silent)
		CMILC.info(this, sender, "added", targert);
	    // Re-running with "list" and the name shows only the newly added entry.
	    perform(plugin, sender, new String[] { "list", targert.getName() });
	    break;
	case remove:
	    if (uuid == null && user == null)
		return false;

	    // The lookup tries the UUID first, as used by the delete symbol in list rows, and falls
	    // back to the name.
	    CMIUser targert2 = plugin.getPlayerManager().getUser(uuid);
	    if (targert2 == null) {
		targert2 = plugin.getPlayerManager().getUser(user);
	    }
	    boolean wRemoved = false;
	    if (targert2 != null) {
		// The "removed" message is sent only if the alert was still active, but removeAlert runs
		// either way.
		wRemoved = targert2.getAlertUntil() > System.currentTimeMillis();
		targert2.removeAlert();
	    }

	    // A silent removal also skips the refreshed list.
	    if (silent)
		break;

	    if (wRemoved)
		CMILC.info(this, sender, "removed", targert2);

	    perform(plugin, sender, new String[] { "list" });
	    break;
	case list:

	    if (plugin.getPlayerManager().getAlerts().isEmpty()) {
		LC.info_nothingToShow.sendMessage(sender);
		return null;
	    }

	    int place = 0;
	    LC.info_Spliter.sendMessage(sender);
	    CMIUser targert3 = plugin.getPlayerManager().getUser(user);
	    // The loop iterates a copy, because expired alerts are removed from the manager inside it.
	    for (UUID one : new HashSet<>(plugin.getPlayerManager().getAlerts())) {
		// When a name was given, only that player's entry is shown.
		if (targert3 != null && !targert3.getUniqueId().equals(one))
		    continue;
		CMIUser u = plugin.getPlayerManager().getUser(one);
		// A zero or past expiry means the alert has lapsed, so it is pruned instead of listed.
		if (u.getAlertUntil() == 0 || u.getAlertUntil() < System.currentTimeMillis()) {
		    plugin.getPlayerManager().removeAlert(one);
		    continue;
		}
		++place;
		Snd snd = new Snd();
		snd.setTarget(u);
		snd.setSender(sender);

		RawMessage rm = new RawMessage();
		rm.addText(LC.modify_deleteSymbol.getLocale());
		rm.addHover(LC.modify_deleteSymbolHover.getLocale("[text]", ""));
		// The delete symbol runs "<label> alert remove <uuid>", which the remove branch resolves
		// by UUID.
		rm.addCommand(CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + " " + Action.remove.toString() + " " + one);

		rm.addText(" " + LC.modify_addSymbol.getLocale());
		rm.addHover(CMILC.getIM(this, "add"));
		rm.addCommand(new RawMessageCommand() {
		    @Override
		    public void run(CommandSender sender) {
			CMIUser target = CMIUser.getUser(one);
			// Adds 60000 * 60 * 24 = 86400000 ms, one day, keeping the existing reason, then
			// reruns the original command to redraw the list.
			target.setAlertUntil(target.getAlertUntil() + (60000L * 60 * 24), target.getAlertReason());
			perform(plugin, sender, args);
		    }
		});

		rm.addText(CMILC.getIM(this, "list", "[place]", place, "[reason]", u.getAlertReason() == null ? "N/A" : u.getAlertReason(), "[time]",
		    CMITimeManager.toOnlyHoursShort(u.getAlertUntil() - System.currentTimeMillis(), true, true), snd));
		rm.show(sender);
	    }
	    // place stays 0 when every alert was expired or filtered out.
	    if (place == 0)
		LC.info_nothingToShow.sendMessage(sender);
	    break;
	default:
	    break;

	}

	return true;
    }

    /**
     * Sub-actions of the command. getByName matches them case-insensitively and returns null for
     * anything else, so that token can be read as a name or reason instead.
     */
    private static enum Action {
	add, list, remove;
	public static Action getByName(String name) {
	    for (Action one : Action.values()) {
		if (one.name().equalsIgnoreCase(name))
		    return one;
	    }
	    return null;
	}
    }
}
