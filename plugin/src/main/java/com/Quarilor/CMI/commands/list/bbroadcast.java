/*
 * Sends a broadcast to servers known to the BungeeCord manager. Muted players are refused when
 * Config.MuteNoPm is set, unless they hold the bypass permission. "-s:" arguments pick servers by
 * name, and all other words form the message. Colours are translated only with permission. A
 * leading "!" is removed before CTextManager.clean and prefixed again when sending, marking the
 * message as clean. Servers with no players are skipped.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Config;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.BungeeCord.BungeeCordServer;
import com.Quarilor.CMI.Modules.CustomText.CTextManager;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Time.CMITimeManager;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class bbroadcast implements Cmd {

    @Override
    public void getExtra(ConfigReader config) {
	config.get("format", "{gcp}[{gcw}Broadcast{gcp}] {gcn}[message]");
    }

    @Override
    @CAnnotation(priority = 48, info = "Sends special message to all players on all servers", args = "(!) [message] (-s:[serverName,serverName])", explanation = {
        "If message starts with ! then clean message will be shown",
        "Servers can be defined to broadcast messages only in those servers"}, regVar = -100, consoleVar = -100, ignoreHelpPage = true, others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	String message = "";

	List<BungeeCordServer> servers = new ArrayList<>();

	if (sender instanceof Player) {
	    CMIUser user = CMIUser.getUser((Player) sender);
	    // The refusal shows the remaining mute time and, if one is set, the mute reason.
	    if (user.isMuted() && Config.MuteNoPm && !PermissionsManager.CMIPerm.command_mute_bypass.hasPermission(sender)) {
		CMILC.info("mute", sender, "muted", "[time]", CMITimeManager.to24hourShort(user.getMutedUntil() - System.currentTimeMillis()) + (user
		    .getMutedReason() == null ? "" : CMILC.getIM("mute", "reason", "[reason]", user.getMutedReason())));
		return null;
	    }
	}

	for (String one : args) {
	    if (one.startsWith("-s:")) {
		String tempServS = one.substring("-s:".length());
		List<String> tempServ = new ArrayList<>();
		// "-s:lobby,survival" yields two names; names the manager doesn't know are dropped, and if
		// none match, the list stays empty and falls back to every server below.
		if (tempServS.contains(",")) {
		    tempServ.addAll(Arrays.asList(tempServS.split(",")));
		} else {
		    tempServ.add(tempServS);
		}

		for (String tempName : tempServ) {
		    BungeeCordServer tempServer = plugin.getBungeeCordManager().getServer(tempName);
		    if (tempServer != null)
			servers.add(tempServer);
		}
	    } else {
		if (!message.isEmpty())
		    message += " ";
		message += one;
	    }
	}

	if (PermissionsManager.CMIPerm.command_broadcast_colors.hasPermission(sender))
	    message = CMIChatColor.translate(message);

	boolean clean = false;

	// The marker is stripped so clean() sees only the text; it is restored as a prefix per server
	// when sending.
	if (message.startsWith("!")) {
	    message = message.substring(1, message.length());
	    clean = true;
	}

	if (servers.isEmpty())
	    servers.addAll(plugin.getBungeeCordManager().getServers().values());

	String fMessage = CTextManager.clean(message);
	for (BungeeCordServer one : servers) {
	    // Servers reporting zero or fewer players get nothing.
	    if (one.getCurrentPlayers() <= 0) {
		continue;
	    }

	    plugin.getBungeeCordManager().sendBroadcastMessage(sender.getName(), one, (clean ? "!" : "") + fMessage);
	}

	return true;
    }

}
