/*
 * Lists accounts that share IP addresses with a player, or the accounts recorded on a single IP. A
 * lone argument the IP manager accepts is treated as an IP; otherwise it is a player name,
 * defaulting to the sender, whose recorded IPs are used. With the showip permission, each IP is
 * sent as its own clickable line followed by its users and per-IP counts. Without that permission,
 * users from all IPs are merged into one line and no IPs are shown. Names and IPs in the exclusion
 * config are hidden, and a no-information message appears when nothing was shown.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Config;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.command.CommandSender;

public class checkaccount implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
	cfg.get("place", "{gcs}[place]{gcp}. {gcs}");
	cfg.get("ip", "{gcp}[ip]{gcs}: ");
	cfg.get("name", "{gcs}[name]{gcp}({gcs}[times]{gcp})");

	cfg.get("nonIpList", "{gcp}Accounts: {gcs}");
	cfg.get("nonIpName", "{gcs}[name]");
	
	cfg.get("click", "{gcp}Click to check {gcs}[name] {gcp}account");
	cfg.get("noData", "{gcw}There is no records for this user");
    }

    @Override
    @CAnnotation(
	info = "Search for a players other accounts",
	args = "(playerName/ip)",
	tab = "playername",
	explanation = "Extra permission: cmi.command.checkaccount.showip",
	regVar = {0, 1},
	consoleVar = 1,
	alias = true,
	others = false
    )
    public Boolean perform(CMI plugin, final CommandSender sender, final String[] args) {

	Map<String, Integer> ips = new HashMap<>();

	// A lone IP gets a placeholder count of 0. The counts shown later come from each user's own IP
	// map.
	if (args.length == 1 && plugin.getIpManager().ipIsOk(args[0])) {
	    ips.put(args[0], 0);
	} else {

	    String name = null;
	    if (args.length == 1)
		name = args[0];

	    CMIUser u = plugin.getUser(sender, name, this, false);
	    if (u == null)
		return true;

	    // An excluded player refuses the whole lookup, not just their own line.
	    if (Config.checkAccountExlusions.contains(u.getName().toLowerCase())) {
		Snd s = new Snd();
		s.setSource(u);
		s.setTarget(u);
		LC.info_cantDoForPlayer.sendMessage(sender, s);
		return true;
	    }

	    ips = u.getIps();
	}

	int place = 0;

	Set<CMIUser> addedNames = new HashSet<>();

	boolean consoleAccess = true;

	if (!PermissionsManager.CMIPerm.command_checkaccount_showip.hasPermission(sender))
	    consoleAccess = false;

	boolean subItem = false;

	LC.info_Spliter.sendMessage(sender);
	for (Map.Entry<String, Integer> one : ips.entrySet()) {
	    // Loopback entries are never listed.
	    if (one.getKey().equalsIgnoreCase("127.0.0.1"))
		continue;
	    ++place;
	    RawMessage rm = new RawMessage();
	    rm.addText(CMILC.getIM(this, "place", "[place]", place));

	    String ip = one.getKey();

	    if (Config.checkAccountExlusions.contains(ip)) {
		continue;
	    }

	    rm.addText(CMILC.getIM(this, "ip", "[ip]", ip)).addHover(CMILC.getIM(this, "click", "[name]", ip));
	    // Clicking the IP reruns the command on it, and shift-click inserts it into chat.
	    rm.addCommand("cmi checkaccount " + ip).addInsertion(ip);

	    Set<CMIUser> users = plugin.getIpManager().getUsers(ip);
	    if (users != null) {
		for (CMIUser s : users) {
		    if (s.getName() == null)
			continue;

		    // Without the IP permission, users are only collected here. The set merges a user seen
		    // on several IPs into one entry.
		    if (!consoleAccess) {
			addedNames.add(s);
			continue;
		    }

		    // A user with no recorded count for this IP is left out of its line.
		    Integer times = s.getIps().get(ip);

		    if (times == null)
			continue;

		    if (Config.checkAccountExlusions.contains(s.getName().toLowerCase()))
			continue;

		    rm.addText(CMILC.getIM(this, "name", s, "[name]", s.getName(), "[times]", times) + " ").addHover(CMILC.getIM(this, "click", s)).addCommand("cmi checkaccount " + s.getName()).addInsertion(s.getName());
		}
	    }

	    if (consoleAccess) {
		rm.show(sender);
		subItem = true;
	    }
	}

	if (!consoleAccess) {
	    String list = "";
	    RawMessage rm = new RawMessage();
	    rm.addText(CMILC.getIM(this, "nonIpList"));
	    for (CMIUser one : addedNames) {
		// Exclusions are checked here because the collection step above skipped that check.
		if (Config.checkAccountExlusions.contains(one.getName().toLowerCase()))
		    continue;
		if (!list.isEmpty())
		    list += LC.info_ListSpliter.getLocale();
		list += one.getName();

		rm.addText(CMILC.getIM(this, "nonIpName", "[name]", one.getName() + " ")).addHover(CMILC.getIM(this, "click", one)).addCommand("cmi checkaccount " + one.getName());

		subItem = true;
	    }

	    rm.show(sender);
	}

	// subItem stays false when no IP line was shown and, without the permission, no name was
	// added.
	if (!subItem) {
	    LC.info_NoInformation.sendMessage(sender);
	}
	return true;
    }

}
