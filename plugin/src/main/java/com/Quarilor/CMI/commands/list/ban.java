/*
 * Bans a player named in the first argument. Any later "-s" makes the ban silent, and the other
 * words become the reason. A name not found by the player manager is resolved asynchronously
 * through getOfflinePlayer, and the ban then runs in that callback. privateBan refuses self-bans,
 * and it refuses bans by a player on a holder of the bypass permission. It then, in a scheduled
 * task, stores the ban, fires CMIPlayerBanEvent and sends the announcement.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.events.CMIPlayerBanEvent;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ban implements Cmd {

    @Override
    public void getExtra(ConfigReader config) {
	config.addComment("message", "Make sure that OverrideLoginMessage is enabled in config file");
	config.get("message", "{gcw}You are banned from this server!");
	config.get("reason", "{gcp}Reason: {gcs}[reason]");
	config.get("defaultReason", "{gcp}Violated server rules");
	config.get("messageToAll", "{gcs}[playerDisplayName] {gcp}got banned by {gcs}[senderDisplayName] {gcp}for: {gcs}[reason]");
	config.get("banedSilent", "{gcp}[{gcn}Silent{gcp}]{gcs}[playerDisplayName] {gcp}got banned by {gcs}[senderDisplayName] {gcp}for: {gcs}[reason]");
	config.get("noSelfBan", "{gcw}You can't ban yourself");
	config.get("cantBan", "{gcw}You can't ban this player");
    }

    @Override
    @CAnnotation(priority = 48, info = "Ban player", args = "[playerName] (reason) (-s)", tab = "playername", explanation = "cmi.command.ban.bypass - to bypass ban", regVar = -100, consoleVar = -100, others = false)
    public Boolean perform(final CMI plugin, final CommandSender sender, String[] args) {
	// The first argument is always the name, so "-s" only counts after it: "Steve spam -s ads"
	// gives reason "spam ads" and silent.
	String player = null;
	StringBuilder reason = new StringBuilder();
	boolean silent = false;
	for (String one : args) {

	    if (player == null) {
		player = one;
		continue;
	    }

	    if (one.equalsIgnoreCase("-s")) {
		silent = true;
		continue;
	    }
	    if (!reason.toString().isEmpty())
		reason.append(" ");
	    reason.append(one);
	}

	CMIUser target = plugin.getPlayerManager().getUser(player);

	// Effectively-final copy so the async lambda can read the flag.
	boolean finalSilent = silent;
	if (target == null) {
	    // The command returns true before this lookup finishes, so any "no player" message arrives
	    // later.
	    CMIUser.getOfflinePlayer(player).thenAccept(user -> {
		CMIUser obj = plugin.getPlayerManager().getUser(user);
		if (obj == null) {
		    LC.info_NoPlayer.sendMessage(sender);
		    return;
		}

		privateBan(sender, obj, reason.toString(), finalSilent);
	    });
	    return true;
	}

	privateBan(sender, target, reason.toString(), finalSilent);
	return true;
    }

    private void privateBan(CommandSender sender, CMIUser user, String reason, boolean silent) {
	// Exact, case-sensitive name match against the sender.
	if (user.getName().equals(sender.getName())) {
	    CMILC.info(this, sender, "noSelfBan");
	    return;
	}
	// Only player senders are blocked by the bypass permission; console can still ban such users.
	if (user.hasPermission(PermissionsManager.CMIPerm.command_ban_bypass) && sender instanceof Player) {
	    CMILC.info(this, sender, "cantBan");
	    return;
	}

	CMIScheduler.runTask(CMI.getInstance(), () -> {

	    user.setBanned(reason, sender, null);
	    // The event and the messages use the reason read back from the stored ban entry, not the
	    // raw argument string.
	    String banReason = user.getBanEntry().getReason();

	    CMIPlayerBanEvent event = new CMIPlayerBanEvent(sender, user.getUniqueId(), banReason, null);
	    Bukkit.getServer().getPluginManager().callEvent(event);

	    Snd snd = new Snd().setSender(sender).setTarget(user);

	    // In the non-silent case every online player except the sender (matched by name, ignoring
	    // case) is told first. The sender is then told separately, so they get exactly one copy
	    // even when they are console.
	    if (!silent) {
		for (Player one : Bukkit.getOnlinePlayers()) {
		    if (one.getName().equalsIgnoreCase(sender.getName()))
			continue;
		    CMILC.info(ban.class, one, "messageToAll", snd, "[reason]", banReason);
		}
		CMILC.info(ban.class, sender, "messageToAll", snd, "[reason]", banReason);
	    } else
		CMILC.info(ban.class, sender, "banedSilent", snd, "[reason]", banReason);

	});

    }
}
