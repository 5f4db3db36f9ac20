/*
 * Applies a timed mute to a player from free-form arguments: a target name, a time with an
 * optional + or - sign, "-s" for silence, and the rest as the reason. Each argument is tried, in
 * turn, as an existing user name, as "-s", as a time, and finally as the target name or a reason
 * word. The requested length is capped by a per-sender permission maximum unless the sender is the
 * console or an op. A signed time adjusts the remaining mute, and a reduction to zero hands over
 * to the unmute command. The mute end is then stored, any shadow mute is cleared, the user is
 * queued for saving, and the mute is announced unless silent.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionInfo;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.Arrays;
import java.util.HashSet;

import net.Quarilor.CMILib.Container.CMINumber;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Time.CMITimeManager;
import net.Quarilor.CMILib.Time.timeModifier;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class mute implements Cmd {
    @Override
    public void getExtra(ConfigReader config) {
	config.get("mutedFor", "{gcs}[playerDisplayName] {gcp}muted for {gcs}[time]");
	config.get("muted", "{gcp}You are muted for {gcs}[time]");
	config.get("reason", "{gcp}Reason: {gcs}[reason]");
	config.get("badTimeRanges", "{gcw}You can't mute for longer than {gcs}[time] {gcp}({gcs}[seconds]{gcp})");
    }

    @CAnnotation(priority = 240, info = "Mute player", args = "[playerName] (time) (-s) (reason)", tab = { "playername",
	"1m%%", "-s%%" }, explanation = {
		"Examples: ",
		"/cmi mute quarilor 1m",
		"/cmi mute quarilor +30s",
		"/cmi mute quarilor -15m",
		"/cmi mute quarilor 1h",
		"/cmi mute quarilor 1h For swearing"
	    }, regVar = -100, consoleVar = -100, others = false)
    @Override
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	Long time = null;
	String targerPlayer = null;
	int withoutAnnouncement = 0;
	String reason = "";

	Boolean multiply = null;

	// Example: ["Steve","+30s","spam"] with Steve a known user gives target Steve, add=true, time
	// 30 and reason "spam". "-s" is matched before sign stripping, so it is never read as a time.
	for (String one : args) {

	    // Only the first argument that matches an existing user becomes the target; later matches
	    // go to the reason.
	    if (targerPlayer == null && plugin.getPlayerManager().getUserByAproxName(one) != null) {
		targerPlayer = one;
		continue;
	    }

	    if (one.equalsIgnoreCase("-s")) {
		withoutAnnouncement = 1;
		continue;
	    }

	    Boolean add = null;
	    String currArg = one;

	    // Both prefixes are stripped in this order, so "-+5m" ends with add=true.
	    if (currArg.startsWith("-")) {
		currArg = currArg.substring(1, currArg.length());
		add = false;
	    }

	    if (currArg.startsWith("+")) {
		currArg = currArg.substring(1, currArg.length());
		add = true;
	    }

	    // Only the first parsable time counts, and parse errors are swallowed so the word falls
	    // through. Reason words keep their stripped form, so "-bad" is added as "bad".
	    if (time == null) {
		try {
		    Long newTime = timeModifier.getTimeRangeFromString(currArg);
		    if (newTime != null) {
			time = newTime;
			multiply = add;
			continue;
		    }

		} catch (Exception e) {
		}
	    }

	    // With no known user matched yet, the first non-time word becomes the target name, and
	    // getUser below reports it if it does not resolve.
	    if (targerPlayer == null) {
		targerPlayer = currArg;
	    } else {
		if (!reason.isEmpty())
		    reason += " ";
		reason += currArg;
	    }
	}

	CMIUser target = plugin.getUser(sender, targerPlayer, this, true, false);
	if (target == null)
	    return null;

	// The default is 3600 seconds (one hour), and negative values are clamped to zero.
	Long seconds = CMINumber.clamp((time == null ? 3600L : time), 0L, Long.MAX_VALUE);

	Long allowedRange = 3600L;

	Player player = null;
	if (sender instanceof Player) {
	    player = (Player) sender;
	}

	// Without permission info the cap stays at 3600. A minimum of -1 removes the cap; otherwise
	// the maximum value is used when present, so a maximum of 7200 allows "2h".
	PermissionInfo pinfo = plugin.getPermissionsManager().getPermissionInfo(player, PermissionsManager.CMIPerm.command_mute_max_$1);
	if (pinfo.getMinValue() != null) {
	    allowedRange = pinfo.getMaxValue() != null ? pinfo.getMaxValue().longValue() : allowedRange;
	    if (pinfo.getMinValue() == -1)
		allowedRange = Long.MAX_VALUE;
	}

	// The cap is tested against the requested amount before any relative adjustment, so "+30m" on
	// 50 minutes left passes a one-hour cap.
	if (allowedRange < seconds && player != null && !player.isOp()) {
	    CMILC.info(this, sender, "badTimeRanges", "[seconds]", allowedRange, "[time]", CMITimeManager.to24hourShort(allowedRange * 1000, true));
	    return null;
	}

	Snd snd = new Snd().setSender(sender).setTarget(target);

	String reason2 = plugin.getLM().updateSnd(snd, reason);

	if (multiply != null) {

	    // left is in milliseconds, and an expired mute gives a negative value that counts as no
	    // mute. With 600000 ms left, "+30s" gives 630 seconds and "-15m" gives -300, which
	    // triggers an unmute; "-5m" with no active mute gives 0 and returns true with no change.
	    Long left = target.getMutedUntil() == 0 ? 0L : target.getMutedUntil() - System.currentTimeMillis();

	    if (multiply)
		seconds = left > 0 ? left / 1000 + seconds : seconds;
	    else
		seconds = left > 0 ? left / 1000 - seconds : 0L;

	    if (seconds <= 0) {
		if (left > 0) {
		    // Unmute runs as the same sender, with "-s" passed when this mute was silent.
		    plugin.getCommandManager().performCMICommand(sender, unmute.class, target.getName(), withoutAnnouncement != 0 ? "-s" : "");
		}
		return true;
	    }
	}

	target.setMutedUntil(System.currentTimeMillis() + (seconds * 1000));

	// A normal mute always clears any shadow mute, while an empty reason keeps the previously
	// stored one.
	target.setShadowMutedUntil(0L);
	if (!reason2.isEmpty())
	    target.setMutedReason(reason2);

	target.addForDelayedSave();

	if (withoutAnnouncement == 0) {
	    CMILC.sendMessage(sender, CMILC.getIM(this, "mutedFor", "[time]", CMITimeManager.to24hourShort(seconds * 1000), snd) + (reason2.isEmpty() ? "" : CMILC.getIM(this, "reason", "[reason]", reason2)));
	}

	if (withoutAnnouncement == 0 && target.isOnline()) {
	    CMILC.sendMessage(target, CMILC.getIM(this, "muted", "[time]", CMITimeManager.to24hourShort(seconds * 1000), snd) + (reason2.isEmpty() ? "" : CMILC.getIM(this, "reason", "[reason]", reason2)));
	}

	// The broadcast excludes the target when online, since they already got their personal
	// message.
	if (withoutAnnouncement == 0)
	    CMILC.broadcastMessage(sender, CMILC.getIM(this, "mutedFor", "[time]", CMITimeManager.to24hourShort(seconds * 1000), snd) + (reason2.isEmpty() ? "" : CMILC.getIM(this, "reason", "[reason]", reason2)), false, target.isOnline() ? new HashSet<Player>(Arrays.asList(target.getPlayer())) : null);

	return true;
    }
}
