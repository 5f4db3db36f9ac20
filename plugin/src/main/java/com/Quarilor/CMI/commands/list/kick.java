/*
 * Kicks one named player or every online player, with an optional reason built from the remaining
 * arguments. Each kick first fires a CMIPlayerKickEvent that listeners may cancel. The reason
 * passes through color translation and per-target placeholder updates before it is used. A single
 * kick is announced to everyone unless silent, while a mass kick only reports the count to the
 * sender.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.events.CMIPlayerKickEvent;

import java.util.ArrayList;
import java.util.List;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class kick implements Cmd {
    @Override
    public void getExtra(ConfigReader cfg) {
	cfg.get("defaultMessage", "{gcp}Kicked from server");
	cfg.get("cantKick", "{gcp}Can't kick this player");
	cfg.get("messageToAll", "{gcs}[playerDisplayName] {gcp}got kicked from server.");
	cfg.get("kickReason", " {gcp}Reason: {gcs}[reason]");
	cfg.get("all", "{gcp}Kicked {gcs}[amount] {gcp}players from server");
    }

    @Override
    @CAnnotation(regVar = -100, consoleVar = -100, others = false, info = "Kick player with custom message", args = "[playerName/all] (message) (-s)",
	explanation = "cmi.command.kick.bypass - prevents from being kicked out",
	tab = "playername%%all")
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	List<Player> targets = new ArrayList<Player>();

	boolean all = false;
	// For all, the sender is always skipped. Players with the bypass permission are skipped only
	// when the sender is a player, so the console kicks them as well.
	if (args[0].equalsIgnoreCase("all")) {
	    all = true;
	    for (Player one : Bukkit.getOnlinePlayers()) {
		if (sender instanceof Player && PermissionsManager.CMIPerm.command_kick_bypass.hasPermission(one) || sender.getName().equals(one.getName()))
		    continue;
		targets.add(one);
	    }
	} else {
	    Player target = CMIUser.getOnlinePlayer(args[0]);
	    if (target == null) {
		LC.info_NotOnline.sendMessage(sender);
		return null;
	    }
	    // The same rule applies to a single target: bypass only protects against player senders.
	    if (PermissionsManager.CMIPerm.command_kick_bypass.hasPermission(target) && sender instanceof Player) {
		CMILC.info(this, sender, "cantKick");
		return null;
	    }
	    targets.add(target);
	}

	if (targets.isEmpty() && !all) {
	    LC.info_NotOnline.sendMessage(sender);
	    return null;
	}

	// Here all found nobody besides the sender and protected players.
	if (targets.isEmpty() && all) {
	    LC.info_NobodyOnline.sendMessage(sender);
	    return null;
	}

	boolean silent = false;

	String reason = CMILC.getIM(this, "defaultMessage");
	String reason1 = "";
	// Every argument other than -s is appended with a space after it. Example: "Bob spam -s now"
	// gives "spam now " and a silent kick, and the trailing space is trimmed below.
	if (args.length > 1) {
	    for (int i = 1; i < args.length; i++) {
		if (args[i].equalsIgnoreCase("-s")) { // silent kick
		    silent = true;
		} else {
		    reason1 += args[i];
		    if (i < args.length)
			reason1 += " ";
		}
	    }

	    if (!reason1.isEmpty())
		reason = reason1;

	}
	// Exactly one trailing space is removed, whether the reason was typed or is the default
	// message.
	if (reason.endsWith(" "))
	    reason = reason.substring(0, reason.length() - 1);

	reason = CMIChatColor.translate(reason);

	// More than one target only happens with all. If all leaves exactly one target, it takes the
	// single-player branch, including its broadcast.
	if (targets.size() != 1) {
	    int kicks = 0;

	    for (Player one : targets) {

		Snd iv = new Snd().setSender(sender).setTarget(one);
		// Placeholders are resolved separately for each target, and literal \n sequences become
		// line breaks.
		String message = plugin.getLM().updateSnd(iv, reason.replace("\\n", "\n"));

		CMIPlayerKickEvent event = new CMIPlayerKickEvent(sender, one.getUniqueId(), message);
		Bukkit.getPluginManager().callEvent(event);

		if (event.isCancelled())
		    continue;

		kicks++;

		one.kickPlayer(message.replace("\\n", "\n"));
	    }

	    // The count excludes kicks cancelled by listeners. If every kick was cancelled, nothing is
	    // sent.
	    if (kicks > 0)
		CMILC.info(this, sender, "all", "[amount]", kicks);

	} else {

	    Player one = targets.get(0);

	    Snd iv = new Snd().setSender(sender).setTarget(one);
	    reason = plugin.getLM().updateSnd(iv, reason.replace("\\n", "\n"));

	    CMIPlayerKickEvent event = new CMIPlayerKickEvent(sender, one.getUniqueId(), reason);
	    Bukkit.getPluginManager().callEvent(event);

	    // A cancelled single kick ends silently with null.
	    if (event.isCancelled())
		return null;

	    one.kickPlayer(reason);
	    // The reason line is added only when a custom reason was typed, not for the default
	    // message.
	    if (!silent) {
		for (Player pl : Bukkit.getOnlinePlayers()) {
		    String message = CMILC.getIM(this, "messageToAll", iv);
		    CMILC.sendMessage(pl,
			message + (reason1.isEmpty() ? "" : CMILC.getIM(this, "kickReason", "[reason]", reason)));
		}
	    }

	}
	return true;
    }

}
