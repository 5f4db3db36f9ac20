/*
 * Reports AFK status for one player or, with "all", as a numbered list of every online player who
 * is AFK and visible to the sender. An AFK status reads as "inactive for" the time since AFK
 * began, plus an optional reason. For a single non-AFK player, holders of the admin permission
 * also see how long remains until the AFK trigger fires.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.HashSet;
import java.util.Set;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Time.CMITimeManager;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class afkcheck implements Cmd {

    /**
     * Registers the default locale lines for single feedback, the inactive duration, list rows and
     * the optional reason suffix.
     */
    @Override
    public void getExtra(ConfigReader config) {
	config.get("feedback", "{gcs}[playerDisplayName]{gcp}: {gcs}[status]");

	config.get("feedbackInactive", "{gcp}Inactive for past {gcs}[time]");

	config.get("feedbackAll", "{gcs}[place]{gcp}. {gcs}[playerDisplayName]{gcp}: {gcs}[status]");

	config.get("feedbackReason", "{gcn}[reason]");
    }

    @Override
    @CAnnotation(info = "Check players afk status", args = "[playerName/all]", tab = "playername%%all", regVar = 1, consoleVar = 1, modules = "afk", others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	String user = null;
	// Only the last argument counts as the player name or "all"; with no arguments user stays null
	// and is passed on as is.
	for (String one : args)
	    user = one;

	if (user != null && user.equalsIgnoreCase("all")) {

	    Set<CMIUser> list = new HashSet<>();
	    for (Player one : Bukkit.getOnlinePlayers()) {

		// A console sender sees everyone; a player sender is checked with Bukkit's canSee.
		boolean canSee = sender instanceof Player ? ((Player) sender).canSee(one) : true;

		CMIUser u = plugin.getPlayerManager().getUser(one);
		// A vanished player is listed only when the sender can see them, and because the set is a
		// HashSet the row order is not defined.
		if (u.isOnline() && (!u.isOnline() || !u.isVanished() || canSee)) {
		    if (u.isAfk())
			list.add(u);
		}
	    }

	    int place = 1;
	    for (CMIUser one : list) {

		Snd snd = new Snd();
		snd.setSender(sender);
		snd.setTarget(one);

		// An absent or empty reason adds nothing, rather than an empty reason line.
		String reason = one.getAfkReason() == null || one.getAfkReason().isEmpty() ? "" : CMILC.getIM(this, "feedbackReason", "[reason]", one.getAfkReason());

		CMILC.info(this, sender, "feedbackAll", "[place]", place, "[status]", !one.isAfk() ? CMILC.afk_off.getLocale()
		    : CMILC.getIM(this, "feedbackInactive", "[time]", CMITimeManager.to24hourShort(System.currentTimeMillis() - one.getAfkInfo().getAfkFrom())) + reason, snd);
		++place;
	    }

	    // "Nothing to show" is sent only after the loop, when no visible AFK player was found.
	    if (list.isEmpty()) {
		LC.info_nothingToShow.sendMessage(sender);
	    }

	    return true;
	}

	CMIUser target = plugin.getUser(sender, user, this, false);

	if (target == null)
	    return false;

	if (!target.isOnline()) {
	    LC.info_NotOnline.sendMessage(sender);
	    return null;
	}

	boolean canSee = sender instanceof Player ? ((Player) sender).canSee(target.getPlayer(false)) : true;
	// A vanished player the sender cannot see gets the same "not online" reply as an offline
	// player, so their presence is not revealed.
	if (target.isOnline() && target.isVanished() && !canSee) {
	    LC.info_NotOnline.sendMessage(sender);
	    return null;
	}

	Snd snd = new Snd();
	snd.setSender(sender);
	snd.setTarget(target);

	String reason = target.getAfkReason() == null || target.getAfkReason().isEmpty() ? "" : CMILC.getIM(this, "feedbackReason", "[reason]", target.getAfkReason());

	// Remaining time is the trigger time minus the time since the last action. With a trigger of
	// 300000 ms and a last action 120000 ms ago, 180000 ms remain. AFK players get an empty
	// string, which also suppresses the hover line below.
	String timeLeft = target.isAfk() ? ""
	    : CMITimeManager.to24hourShort(plugin.getAfkManager().getAwayTrigerTime() - (System.currentTimeMillis() - plugin.getAfkManager().getLastAction(target)));

	if (PermissionsManager.CMIPerm.command_afkcheck_admin.hasPermission(sender) && !timeLeft.isEmpty())
	    CMILC.info(info.class, sender, "AfkInHover", snd, "[time]", timeLeft);

	CMILC.info(this, sender, "feedback", snd, "[status]", !target.isAfk() ? CMILC.afk_off.getLocale()
	    : CMILC.getIM(this, "feedbackInactive", "[time]", CMITimeManager.to24hourShort(System.currentTimeMillis() - target.getAfkInfo().getAfkFrom())) + reason);

	return true;
    }

}
