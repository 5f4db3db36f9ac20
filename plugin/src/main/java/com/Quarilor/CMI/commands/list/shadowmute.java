/*
 * Shadow-mutes a player by setting a shadow-mute expiry, clearing the regular mute time and
 * optionally storing a reason, then queues the user for saving. Each argument is tried in turn as
 * a known user name, a time range, the "-s" silent flag, the target name, and otherwise joined
 * into the reason. Unless silent, the sender gets the standard mute message with time and reason.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Time.CMITimeManager;
import net.Quarilor.CMILib.Time.timeModifier;

import org.bukkit.command.CommandSender;

public class shadowmute implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
    }

    @Override
    @CAnnotation(info = "Mute player without telling him that he is muted", priority = 240,
	args = "[playerName] (time) (-s) (reason)",
	regVar = -100,
	consoleVar = -100,
	tab = {
	    "playername",
	    "1m%%",
	    "-s%%"
	},
	others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	// Default of 3600 seconds, one hour; the duration is in seconds, as shown by the
	// multiplication by 1000 below.
	long duration = 3600;
	String user = null;
	boolean silent = false;
	String reason = "";

	for (String arg : args) {
	    // The first argument that resolves to a known user becomes the target, even if it appears
	    // after other words.
	    if (user == null && plugin.getPlayerManager().getUserByAproxName(arg) != null) {
		user = arg;
		continue;
	    }

	    if (args.length > 0) {
		Long l = null;
		try {
		    l = timeModifier.getTimeRangeFromString(arg);
		} catch (Exception e) {
		}

		if (l != null) {
		    duration = l;
		    continue;
		}
	    }

	    if (arg.equalsIgnoreCase("-s")) {
		silent = true;
		continue;
	    }

	    // If nothing resolved to a user, the first leftover word is still taken as the target
	    // name.
	    if (user == null) {
		user = arg;
		continue;
	    }

	    // All remaining words form the reason, separated by single spaces.
	    if (!reason.isEmpty())
		reason += " ";
	    reason += arg;
	}

	CMIUser u = plugin.getUser(sender, user, this, true, false);
	if (u == null)
	    return null;

	// Exact name comparison keeps the sender from shadow-muting themselves.
	if (sender.getName().equals(u.getName()))
	    return false;

	// Negative durations become 0, so the shadow mute ends at the current time.
	long muteTime = duration > 0 ? duration : 0;
	u.setShadowMutedUntil(System.currentTimeMillis() + muteTime * 1000);

	// Sets the regular mute expiry to 0 so the player is left with only the shadow mute.
	u.setMutedUntil(0L);

	if (!reason.isEmpty())
	    u.setMutedReason(reason);

	u.addForDelayedSave();

	Snd cm = new Snd().setSender(sender).setTarget(u);

	if (!silent) {
	    CMILC.sendMessage(sender, CMILC.getIM("mute",
		"mutedFor",
		"[time]",
		CMITimeManager.to24hourShort(muteTime * 1000),
		cm) + (reason.isEmpty() ? "" : CMILC.getIM("mute",
		    "reason",
		    "[reason]",
		    reason)));
	}

	return true;
    }
}
