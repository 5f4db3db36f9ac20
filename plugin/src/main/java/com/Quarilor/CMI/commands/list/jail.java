/*
 * Implements the jail command: it jails a player for a time in a named or nearest jail and an
 * optional cell, with an optional reason, or shifts a current sentence by a signed time. Arguments
 * are classified in one pass, limits and defaults are filled in, then either the adjust path or
 * user.jail runs. Times here are seconds and are multiplied by 1000 when set against millisecond
 * timestamps. The -s flag suppresses the success messages and the broadcast.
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
    public void getExtra(ConfigReader cfg) {
	cfg.get("jailed", "{gcp}You put {gcs}[playerDisplayName] {gcp}into jail for the next [time]");
	cfg.get("jailedPlayer", "{gcs}[playerDisplayName] {gcp}jailed for the next [time]");
	cfg.get("reason", " {gcp}For: {gcs}[reason]");
	cfg.get("leftTime", "!title!{gcn}Jail time:!subtitle![time]");
	cfg.get("jailedTarget", "{gcp}You have been jailed! [time]");
	cfg.get("jailedTimeChange", "{gcp}Jail time changed to [time]");
	cfg.get("cantTalk", "{gcd}You cant talk while you are jailed");
	cfg.get("cantTalkRange", "!actionbar!{gcn}Your chat range is limited to {gcs}[range] {gcn}blocks");
	cfg.get("failed", "{gcw}Failed to jail player. Check target jail name, cell id or time format");
	cfg.get("bossbar", "{gcn}Jail time: [autoTimeLeft]");
	cfg.get("noCommand", "{gcw}You can't use this command while jailed!");
    }

    @Override
    @CAnnotation(info = "Jail player for time period", args = "[playerName] (time) (jailName) (cellId) (-s) (r:jail_reason)", tab = {
	"playername", "5m%%", "jail", "cellId",
	"r:"}, explanation = {}, regVar = -100, consoleVar = -100, modules = "jail", others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	CMIJail jail = null;
	Integer cellId = null;
	Long time = null;
	String timeString = null;
	Boolean add = null;

	String target = null;

	String reason = null;

	boolean quite = false;

	for (String one : args) {
	    // Everything from the first r: argument onward belongs to the reason
	    String reasonAdd = reason == null ? "" : reason + " ";
	    // Underscores become spaces only in r: arguments: "r:bad_words again" yields "bad words
	    // again", and later arguments, even -s, are kept as words.
	    if (one.startsWith("r:") || reason != null) {
		if (one.startsWith("r:"))
		    reason = reasonAdd + one.substring("r:".length()).replace("_", " ");
		else
		    reason = reasonAdd + one;
		continue;
	    }

	    if (one.equalsIgnoreCase("-s")) {
		quite = true;
		continue;
	    }

	    // The first free argument is the target; after that, each argument is tried as a time
	    // until one parses, then as a jail name, then as a cell id.
	    if (target == null) {
		target = one;
		continue;
	    }
	    if (time == null) {
		timeString = one;
		// A leading + or - adjusts the current jail time instead of setting it
		if (timeString.startsWith("-") || timeString.startsWith("+")) {
		    add = timeString.startsWith("+");
		    timeString = timeString.substring(1);
		}

		Long checkedTime = timeModifier.getTimeRangeFromString(timeString);
		if (checkedTime != null) {
		    time = checkedTime;
		    continue;
		} else {
		    // A signed argument that is not a valid time clears add and falls through to the jail
		    // and cell checks.
		    add = null;
		}
	    }

	    if (jail == null) {
		CMIJail j = plugin.getJailManager().getByName(one);
		if (j != null) {
		    jail = j;
		    continue;
		}
	    }

	    if (cellId == null) {
		try {
		    cellId = Integer.parseInt(one);
		} catch (Exception e) {
		}
	    }

	}

	CMIUser user = plugin.getUser(sender, target, this, false);

	Snd send = new Snd();
	send.setSender(sender);
	send.setTarget(user);

	if (user == null)
	    return null;

	// A player can't jail themselves or anyone holding the bypass permission.
	if (user.getName().equals(sender.getName()) || user.hasPermission(PermissionsManager.CMIPerm.command_jail_bypass)) {
	    LC.info_cantDoForPlayer.sendMessage(sender, send);
	    return null;
	}

	// Player senders are capped at their max-time permission: a requested 3600 seconds with a
	// limit of 1800 becomes 1800. The cap runs before the default is filled in, so only given
	// times are limited, and console senders are not capped.
	if (sender instanceof Player) {
	    Player p = (Player) sender;
	    PermissionInfo maxTime = plugin.getPermissionsManager()
		.getPermissionInfo(p, PermissionsManager.CMIPerm.command_jail_maxtime_$1, 5000L);
	    if (maxTime != null && maxTime.getMaxValue() != null && time != null && time > maxTime.getMaxValue()) {
		time = maxTime.getMaxValue().longValue();
	    }
	}

	if (time == null) {
	    time = plugin.getJailManager().getDefaultTime().longValue();
	}

	// Without a named jail, the first entry of the distance-ordered list for the target's location
	// is used; if there is none, jail stays null.
	if (jail == null) {
	    List<CMIJail> jails = plugin.getJailManager().getJailsByDistance(user.getLocation());
	    if (jails != null && !jails.isEmpty()) {
		jail = jails.get(0);
	    }
	}

	// The adjust path runs for a signed time when the user is jailed, or when subtracting from
	// someone not jailed, which returns without change; a + time on a free player falls through
	// and jails them normally for that time.
	if (add != null && (!user.isJailed() && !add || user.isJailed())) {

	    if (!user.isJailed() && !add)
		return true;

	    long current = user.getJailedUntil();
	    // Subtracting 900 seconds from a sentence with 600 seconds left gives an end 300 seconds
	    // in the past, so the unjail command runs instead, keeping -s when quiet.
	    long newTime = current + (add ? time * 1000L : -time * 1000L);

	    if (newTime < System.currentTimeMillis()) {
		String[] argsNew = new String[] {
		    user.getName()
		};
		if (quite)
		    argsNew = CMIArray.addLast(argsNew, "-s");
		plugin.getCommandManager().performCMICommand(sender, unjail.class, argsNew);
		return null;
	    }

	    user.setJailedForTime(newTime);
	    if (user.isOnline())
		plugin.getJailManager().refreshBossBar(user);

	    if (user.isOnline() && user.isJailed() && !quite) {
		CMILC.info(this, user, "jailedTimeChange", send, "[time]",
		    CMITimeManager.to24hourShort(user.getJailedForTime()));
	    }

	    return true;
	}

	// The jailer's UUID is passed for player senders and null for the console.
	boolean response = user.jail(time, jail, cellId, reason,
	    sender instanceof Player ? ((Player) sender).getUniqueId() : null);

	if (!response) {
	    CMILC.info(this, sender, "failed");
	    return null;
	}

	// On success the user is queued for a delayed save.
	user.addForDelayedSave();

	// The reason suffix is appended to each of the three messages below.
	String reasonString = reason == null ? "" : CMILC.getIM(this, "reason", "[reason]", reason);

	if (!sender.getName().equalsIgnoreCase(user.getName()) && !quite)
	    CMILC.sendMessage(sender,
		CMILC.getIM(this, "jailed", send, "[time]", CMITimeManager.to24hourShort(time * 1000)) + reasonString);
	if (user.isOnline() && user.isJailed() && !quite)
	    CMILC.info(this, user, "jailedTarget", send, "[time]",
		CMITimeManager.to24hourShort(time * 1000) + reasonString);

	// The jailed player, when online, is put in the recipient set handed to broadcastMessage with
	// the jailedPlayer text.
	if (!quite) {
	    Set<Player> recipients = new HashSet<Player>();
	    if (user.isOnline())
		recipients.add(user.getPlayer(false));
	    CMILC.broadcastMessage(sender,
		CMILC.getIM(this, "jailedPlayer", send, "[time]", CMITimeManager.to24hourShort(time * 1000) + reasonString),
		false,
		recipients);
	}
	return true;
    }

}
