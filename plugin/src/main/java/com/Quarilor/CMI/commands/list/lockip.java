/*
 * Manages a player's list of locked IP addresses with add, remove, list and clear actions.
 * Arguments may come in any order. A keyword sets the action, which defaults to add; a dotted IPv4
 * address sets the ip; any other word is taken as the player name. Acting on another player needs
 * the others permission for this command. When no address is given, add and remove use the online
 * target's current address.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.regex.Pattern;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.command.CommandSender;

public class lockip implements Cmd {

    /**
     * Compiled on the first isValid call and reused after that.
     */
    private Pattern pattern = null;
    private static final String IPADDRESS_PATTERN =
        "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
        "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
        "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
        "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

    public boolean isValid (String ip) {
	if (pattern == null)
	    pattern = Pattern.compile(IPADDRESS_PATTERN);
	return pattern.matcher(ip).matches();
    }


    @Override
    public void getExtra(ConfigReader config) {
	config.get("CantLogin", "{gcw}You can't login from this ip address");
	config.get("add", "{gcp}New ip ({gcs}[ip]{gcp}) added for {gcs}[playerDisplayName]");
	config.get("remove", "{gcp}Ip ({gcs}[ip]{gcp}) removed from {gcs}[playerDisplayName]");
	config.get("clear", "{gcp}All ip's removed from {gcs}[playerDisplayName]");
	config.get("ipNotFound", "&cIp not found");
	config.get("empty", "&cList is empty");
	config.get("list", "{gcs}[place]{gcp}. {gcs}[ip]");
    }

    @Override
    @CAnnotation(info = "Prevents logging into account from different ip", args = "(playername) [add/remove/list/clear] [ip]",
	regVar = {
	    0,
	    1,
	    2,
	    3 },
	alias = true,
	priority = 240,
	consoleVar = {
	    2,
	    3 },
	tab = {
	    "playername",
	    "add%%remove%%list%%clear" },
	others = true,
	explanation = {})
    public Boolean perform(CMI plugin, final CommandSender sender, final String[] args) {

	String com = "add";
	String pn = null;
	String ip = null;

	// The last keyword sets the action, and a second non-address word replaces the earlier player
	// name.
	for (String one : args) {
	    if (one.equalsIgnoreCase("add")) {
		com = "add";
	    } else if (one.equalsIgnoreCase("remove")) {
		com = "remove";
	    } else if (one.equalsIgnoreCase("list")) {
		com = "list";
	    } else if (one.equalsIgnoreCase("clear")) {
		com = "clear";
	    } else if (isValid(one)) {
		ip = one;
	    }

	    else {
		pn = one;
	    }
	}

	CMIUser user = plugin.getUser(sender, pn, this);
	if (user == null)
	    return null;
	// Names are compared ignoring case. Targeting anyone else is checked against the others
	// permission with this class's simple name as the argument.
	if (!user.getName().equalsIgnoreCase(sender.getName()) && !PermissionsManager.CMIPerm.command_$1_others.hasPermission(sender, true, new String[] { getClass().getSimpleName() }))
	    return true;

	if (com.equals("list")) {
	    if (user.getLockedIps().isEmpty()) {
		CMILC.info(this, sender, "empty");
		return true;
	    }
	    // Entries are numbered from 1 in the order getLockedIps returns them.
	    int q = 0;
	    LC.info_Spliter.sendMessage(sender);
	    for (String one : user.getLockedIps()) {
		q++;
		CMILC.info(this, sender, "list", "[place]", q, "[ip]", one);
	    }
	    LC.info_Spliter.sendMessage(sender);
	    return true;
	}

	// An online target with no address given falls back to its connection address. For an offline
	// target with no address, add returns false.
	if (ip == null && user.isOnline()) {
	    ip = user.getPlayer().getAddress().getAddress().getHostAddress();
	}

	Snd sn = new Snd().setSender(sender).setTarget(user);

	if (com.equals("add")) {
	    if (ip == null)
		return false;

	    user.addLockedIps(ip);

	    CMILC.info(this, sender, "add", "[ip]", ip, sn);

	} else if (com.equals("remove")) {
	    if (user.removeLockedIps(ip))
		CMILC.info(this, sender, "remove", "[ip]", ip, sn);
	    else
		CMILC.info(this, sender, "ipNotFound");
	} else if (com.equals("clear")) {
	    // Add and remove go through the user's own methods. Clear empties the list returned by
	    // getLockedIps directly and then calls saveIfOffline.
	    user.getLockedIps().clear();
	    user.saveIfOffline();
	    CMILC.info(this, sender, "clear", sn);
	}

	return true;
    }

}
