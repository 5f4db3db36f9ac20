package com.Quarilor.CMI.commands;

import com.Quarilor.CMI.CMI;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Tab completion of /cmi: the sub-commands the sender may use, then the annotation's tab entries
 * for each argument ("a%%b" lists alternatives, "playername" the online players).
 */
public class TabComplete implements TabCompleter {

    private CMI plugin;

    public TabComplete(CMI plugin) {
	this.plugin = plugin;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
	List<String> result = new ArrayList<String>();
	if (args.length == 0)
	    return result;
	String last = args[args.length - 1].toLowerCase();
	if (args.length == 1) {
	    for (String one : plugin.getCommandManager().GetCommands(sender).keySet()) {
		if (one.startsWith(last))
		    result.add(one);
	    }
	    return result;
	}
	CMICommand cc = plugin.getCommandManager().getCommands().get(args[0].toLowerCase());
	if (cc == null || !CommandsHandler.hasCommandPermission(sender, cc.getName(), 5000L))
	    return result;
	String[] tab = cc.getAnottation().tab();
	if (tab.length < args.length - 1)
	    return result;
	for (String one : tab[args.length - 2].split("%%")) {
	    if (one.equalsIgnoreCase("playername")) {
		for (Player player : Bukkit.getOnlinePlayers()) {
		    if (player.getName().toLowerCase().startsWith(last))
			result.add(player.getName());
		}
	    } else if (!one.isEmpty() && one.toLowerCase().startsWith(last))
		result.add(one);
	}
	return result;
    }

    /**
     * The completions of a command typed without the label (/heal for /cmi heal): args are the
     * words after the command's name.
     */
    public List<String> get(CommandSender sender, String command, String label, String[] args) {
	String[] all = new String[args.length + 1];
	all[0] = command;
	System.arraycopy(args, 0, all, 1, args.length);
	return onTabComplete(sender, null, label, all);
    }
}
