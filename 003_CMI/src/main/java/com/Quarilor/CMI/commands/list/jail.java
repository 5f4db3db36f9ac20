/*
 * Implements a jail command that turns free-form arguments into a target name, duration, jail,
 * cell id, silent flag and reason, then either shifts an already jailed player's release time or
 * jails the target. getExtra registers default message templates under keys that perform later
 * fills in through CMILC. perform runs in a fixed order: parse, find and guard the target, cap the
 * time by permission, fill in defaults, then take the time-adjust branch or the full jail branch.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Jail.CMIJail;
import com.Quarilor.CMI.Modules.Permissions.PermissionInfo;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.Quarilor.CMILib.Container.CMIArray;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Time.CMITimeManager;
import net.Quarilor.CMILib.Time.timeModifier;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class jail implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("jailed", "&eYou put &6[playerDisplayName] &einto jail for the next [time]");
	c.get("jailedPlayer", "&6[playerDisplayName] &ejailed for the next [time]");
	c.get("reason", " &eFor: &c[reason]");
	c.get("leftTime", "!title!&7Jail time:!subtitle![time]");
	c.get("jailedTarget", "&eYou have been jailed! [time]");
	c.get("jailedTimeChange", "&eJail time changed to [time]");
	c.get("cantTalk", "&cYou cant talk while you are jailed");
	c.get("cantTalkRange", "!actionbar!&fYour chat range is limited to &c[range] &fblocks");
	c.get("failed", "&cFailed to jail player. Check target jail name, cell id or time format");
	c.get("bossbar", "&7Jail time: [autoTimeLeft]");
	c.get("noCommand", "&cYou can't use this command while jailed!");
    }

    @Override
    @CAnnotation(priority = 48, info = "&eJail player for time period", args = "[playerName] (time) (jailName) (cellId) (-s) (r:jail_reason)", tab = { "playername", "5m%%",
	"jail", "cellId", "r:" }, explanation = {}, regVar = -100, consoleVar = -100, modules = "jail", others = false)
    public Boolean perform(CMI plugin, final CommandSender sender, final String[] args) {
	CMIJail jail = null;
	Integer cellId = null;
	Long time = null;
	Boolean add = null;
	String name = null;
	String reason = null;
	boolean silent = false;

	// Position matters: the first plain argument is the name, the next one that parses as a
	// duration is the time, then a known jail name, then an integer cell id. For example, "Steve
	// +10m r:spam_bot now" gives name Steve, add true, a time parsed from "10m" and reason "spam
	// bot now".
	for (String arg : args) {
	    // Once a reason has started, every later argument, including "-s", is appended to it with
	    // a space.
	    if (arg.startsWith("r:") || reason != null) {

		String oReason = reason == null ? "" : reason + " ";
		if (arg.startsWith("r:"))
		    reason = oReason + arg.substring("r:".length()).replace("_", " ");
		else
		    reason = oReason + arg;
		continue;
	    }

	    if (arg.equalsIgnoreCase("-s")) {
		silent = true;
		continue;
	    }

	    if (name == null) {
		name = arg;
		continue;
	    }

	    if (time == null) {
		String timeVar = arg;
		// A leading sign marks a relative change: plus adds time and minus removes it; the sign is
		// stripped before parsing.
		if (timeVar.startsWith("-") || timeVar.startsWith("+")) {
		    add = timeVar.startsWith("+");
		    timeVar = timeVar.substring(1);
		}
		Long ttime = timeModifier.getTimeRangeFromString(timeVar);

		if (ttime != null) {
		    time = ttime;
		    continue;
		}
		// The argument was not a duration, so any sign read from it is discarded and the argument
		// falls through to the jail and cell checks.
		add = null;
	    }

	    if (jail == null) {
		CMIJail j = plugin.getJailManager().getByName(arg);
		if (j != null) {
		    jail = j;
		    continue;
		}
	    }

	    if (cellId == null) {
		try {
		    Integer c = Integer.parseInt(arg);
		    cellId = c;
		} catch (Exception ex) {
		}
	    }
	}

	CMIUser user = plugin.getUser(sender, name, this, false);
	Snd snd = new Snd();
	snd.setSender(sender);
	snd.setTarget(user);

	if (user == null)
	    return null;

	// Refuses to jail the sender or a target holding the bypass permission.
	if (user.getName().equals(sender.getName()) || user.hasPermission(PermissionsManager.CMIPerm.command_jail_bypass)) {
	    LC.info_cantDoForPlayer.sendMessage(sender, snd);
	    return null;
	}

	if (sender instanceof Player) {
	    PermissionInfo pi = plugin.getPermissionsManager().getPermissionInfo((Player) sender, PermissionsManager.CMIPerm.command_jail_maxtime_$1, 5000L);
	    // A player sender cannot exceed their permitted maximum; a longer requested time is
	    // reduced to that maximum.
	    if (pi != null && pi.getMaxValue() != null && time != null && time > pi.getMaxValue()) {
		Long timeVar = pi.getMaxValue().longValue();
		time = timeVar;
	    }
	}

	// Setting default jail time
	if (time == null) {
	    time = plugin.getJailManager().getDefaultTime().longValue();
	}
	// With no named jail, the first entry of the list returned for the target's location is used.
	if (jail == null) {
	    List<CMIJail> jails = plugin.getJailManager().getJailsByDistance(user.getLocation());
	    if (jails != null && !jails.isEmpty())
		jail = jails.get(0);
	}

	// Adding/removing time to/from existing jail time
	if (add != null && ((!user.isJailed() && !add) || user.isJailed())) {
	    if (!user.isJailed() && !add)
		return true;

	    // The time is in seconds, so it is scaled to milliseconds: "-10m" on a release time of T
	    // gives T - 600000.
	    long timeVar = user.getJailedUntil() + (add ? time * 1000 : -(time * 1000));

	    // If the new release time has already passed, the unjail command is run instead, passing
	    // the silent flag along.
	    if (timeVar < System.currentTimeMillis()) {
		String[] tmpargs = new String[] { user.getName() };
		if (silent) {
		    tmpargs = CMIArray.addLast(tmpargs, "-s");
		}
		plugin.getCommandManager().performCMICommand(sender, unjail.class, tmpargs);
		return null;
	    }

	    user.setJailedForTime(timeVar);

	    if (user.isOnline()) {
		plugin.getJailManager().refreshBossBar(user);
	    }

	    if (user.isOnline() && user.isJailed() && !silent)
		CMILC.info(this, user, "jailedTimeChange", snd, "[time]", CMITimeManager.to24hourShort(user.getJailedForTime()));
	    return true;
	}

	// The sender's UUID is recorded only for player senders; console passes null. A false result
	// stops the command before any messages are sent.
	if (user.jail(time, jail, cellId, reason, sender instanceof Player ? ((Player) sender).getUniqueId() : null)) {
	    user.addForDelayedSave();
	} else {
	    CMILC.info(this, sender, "failed");
	    return null;
	}

	String currentReason = reason == null ? "" : CMILC.getIM(this, "reason", "[reason]", reason);

	if (!sender.getName().equalsIgnoreCase(user.getName()) && !silent)
	    CMILC.sendMessage(sender, CMILC.getIM(this, "jailed", snd, "[time]", CMITimeManager.to24hourShort(time * 1000)) + currentReason);

	if (user.isOnline() && user.isJailed() && !silent) {
	    CMILC.info(this, user, "jailedTarget", snd, "[time]", CMITimeManager.to24hourShort(time * 1000) + currentReason);
	}

	if (!silent) {
	    // The target is left out of the broadcast because they already received their own message.
	    Set<Player> playersToIgnore = new HashSet<Player>();
	    if (user.isOnline())
		playersToIgnore.add(user.getPlayer(false));
	    CMILC.broadcastMessage(sender, CMILC.getIM(this, "jailedPlayer", snd, "[time]", CMITimeManager.to24hourShort(time * 1000) + currentReason), false, playersToIgnore);

	}

	return true;
    }
}
