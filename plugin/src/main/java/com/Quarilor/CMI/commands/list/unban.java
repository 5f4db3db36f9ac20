/*
 * Lifts a ban on a player name or an IP address. The first argument is always the target, and a
 * later "-s" selects the silent message. A known user takes the user path even when the target
 * also parses as an IP. The command first checks that a ban actually exists, then fires
 * CMIPlayerUnBanEvent or CMIIpUnBanEvent after pardoning. The IP shown in messages is masked.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIBanRecords;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.events.CMIIpUnBanEvent;
import com.Quarilor.CMI.events.CMIPlayerUnBanEvent;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public class unban implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("unBaned", "!broadcast!{gcs}[playerDisplayName] {gcp}unbanned");
	c.get("unBanedSilent", "&7[&8Silent&7]{gcs}[playerDisplayName] {gcp}unbanned");
	c.get("notBanned", "{gcs}[playerDisplayName] {gcp}not banned");
    }

    @Override
    @CAnnotation(info = "Unban player or ip", args = "[playerName/ip] (-s)", explanation = {}, regVar = { 1, 2 }, tab = "playername", consoleVar = { 1, 2 }, others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
        String playerName = null;

	boolean silent = false;

	// The first argument is taken as the target even if it is "-s"; only later arguments can set
	// silent.
	for (String string : args) {
	    if (playerName == null) {
	        playerName = string;
	    } else if (string.equalsIgnoreCase("-s")) {
		silent = true;
	    }
	}

	String ip = null;

	if (args.length >= 1 && plugin.getIpManager().ipIsOk(playerName)) {
	    ip = playerName;
	}

	CMIUser user = CMIUser.getUser(playerName);

	if (user == null && ip == null) {
	    LC.info_NoPlayer.sendMessage(sender, playerName);
	    return null;
	}

	// For an IP target, the displayed name is the masked address from validateIP.
	Snd snd = new Snd().setSender(sender).setTarget(user);
	if (ip != null) {
	    snd.setTargetName(validateIP(ip));
	}

	// A user not marked banned gets NoInformation if the name is unknown. It gets "notBanned" only
	// when no ban record exists. A leftover record falls through to the full unban below.
	if (user != null && !user.isBanned()) {
	    if (user.getName() == null) {
		LC.info_NoInformation.sendMessage(sender);
		return null;
	    }
	    if (CMIBanRecords.getBanEntry(user) == null) {
		user.unBan();
		CMILC.info(this, sender, "notBanned", snd);
		return true;
	    }
	}

	if (user == null && ip != null && CMIBanRecords.getBanEntryByIP(ip) == null) {
	    CMILC.info(this, sender, "notBanned", snd);
	    return true;
	}

	// When both a user and an IP match, only the user is unbanned.
	if (user != null) {
	    user.unBan();

	    CMIPlayerUnBanEvent banEvent = new CMIPlayerUnBanEvent(sender, user.getPlayer());
	    Bukkit.getServer().getPluginManager().callEvent(banEvent);
	} else if (ip != null) {
	    CMIBanRecords.pardonByIP(ip);

	    CMIIpUnBanEvent banEvent = new CMIIpUnBanEvent(sender, ip);
	    Bukkit.getServer().getPluginManager().callEvent(banEvent);
	}

	if (!silent) {
	    CMILC.info(this, sender, "unBaned", snd);
	} else {
	    CMILC.info(this, sender, "unBanedSilent", snd);
	}
	return true;
    }

    // Masks every part of the address from the third one on for display
    private String validateIP(String ip) {
	if (ip != null && ip.contains(".")) {
	    StringBuilder newIp = new StringBuilder();
	    int i = 0;
	    for (String part : ip.split("\\.")) {
		i++;
		// The dot is added before every part except the first, so no leading dot appears.
		if (!newIp.toString().isEmpty())
		    newIp.append(".");
		if (i >= 3) {
		    for (int x = 0; x < part.length(); x++)
			newIp.append(CMILC.getIM("ipban", "replacer"));
		} else {
		    newIp.append(part);
		}
	    }
	    ip = newIp.toString();
	}
	return ip;
    }
}
