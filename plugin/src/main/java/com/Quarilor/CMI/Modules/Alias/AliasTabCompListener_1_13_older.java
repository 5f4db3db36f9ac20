package com.Quarilor.CMI.Modules.Alias;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CommandAlias;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.TabCompleteEvent;

/**
 * Tab completion after an alias: the alias's own completions for the word being typed. Each
 * entry covers one word position, its choices split by "%%"; "playername" stands for the online
 * players.
 */
public class AliasTabCompListener_1_13_older implements Listener {

    @EventHandler(priority = EventPriority.HIGH)
    public void onTabComplete(TabCompleteEvent event) {
	List<String> result = complete(event.getBuffer());
	if (result != null)
	    event.setCompletions(result);
    }

    /**
     * The completions for the typed text, or null when it is no alias with completions.
     */
    static List<String> complete(String buffer) {
	if (buffer == null || !buffer.startsWith("/"))
	    return null;
	String text = buffer.substring(1);
	CommandAlias alias = CMI.getInstance().getAliasManager().getAliasForCommand(text);
	if (alias == null || !alias.isTabComplete() || alias.getTabCompletes().isEmpty())
	    return null;
	String label = alias.getAlias();
	if (label.endsWith(AliasManager.nonExactAliasSuffix))
	    label = label.substring(0, label.length() - AliasManager.nonExactAliasSuffix.length());
	if (text.length() <= label.length())
	    return null;
	String rest = text.substring(label.length());
	if (!rest.startsWith(" "))
	    return null;
	String[] words = rest.substring(1).split(" ", -1);
	int position = words.length - 1;
	if (position >= alias.getTabCompletes().size())
	    return new ArrayList<String>();
	String typed = words[position].toLowerCase();
	List<String> result = new ArrayList<String>();
	for (String one : alias.getTabCompletes().get(position).split("%%")) {
	    if (one.equalsIgnoreCase("playername")) {
		for (Player p : Bukkit.getOnlinePlayers()) {
		    if (p.getName().toLowerCase().startsWith(typed))
			result.add(p.getName());
		}
		continue;
	    }
	    if (one.toLowerCase().startsWith(typed))
		result.add(one);
	}
	return result;
    }
}
