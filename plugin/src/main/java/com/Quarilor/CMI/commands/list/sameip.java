/*
 * Groups online players by the host address of their connection and prints each group of two or
 * more as a numbered line. Each name shows the account name on hover and runs the info command for
 * that player on click. When no group has two players, a nothing-to-show message is sent instead.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class sameip implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
	cfg.get("list", "{gcs}[place]. {gcp}");
    }

    @Override
    @CAnnotation(info = "List players logged in from same ip", regVar = 0, consoleVar = 0, others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	// A HashMap, so the order in which groups are numbered is not defined.
	HashMap<String, Set<Player>> sameIPs = new HashMap<>();

	for (Player player : Bukkit.getOnlinePlayers()) {
	    String k = player.getAddress().getAddress().getHostAddress();
	    Set<Player> set = sameIPs.get(k);
	    if (set == null) {
		set = new HashSet<>();
		sameIPs.put(k, set);
	    }
	    set.add(player);
	}

	// The first pass only decides whether to print the splitter header before any group.
	int count = 0;

	for (Map.Entry<String, Set<Player>> one : sameIPs.entrySet()) {
	    if (one.getValue().size() < 2)
		continue;
	    count++;
	}

	if (count > 0)
	    LC.info_Spliter.sendMessage(sender);

	int totalCount = 0;
	for (Map.Entry<String, Set<Player>> one : sameIPs.entrySet()) {
	    if (one.getValue().size() < 2)
		continue;
	    totalCount++;
	    // comma works as a flag: it is empty for the first name and set afterwards, so separators
	    // fall only between names.
	    String comma = "";
	    RawMessage rm = new RawMessage();
	    rm.addText(CMILC.getIM(this, "list", "[place]", totalCount));
	    for (Player player : one.getValue()) {
		CMIUser user = plugin.getPlayerManager().getUser(player);
		if (!comma.isEmpty())
		    rm.addText(LC.info_ListSpliter.getLocale());
		rm.addText("&r" + user.getDisplayName()).addHover(user.getName()).addCommand(CommandsHandler.getLabel() + " " + info.class.getSimpleName() + " " + user.getName());
		comma = "s";
	    }
	    rm.show(sender);
	}

	if (totalCount == 0)
	    LC.info_nothingToShow.sendMessage(sender);

	return true;
    }

}
