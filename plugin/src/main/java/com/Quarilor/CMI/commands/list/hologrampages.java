/*
 * Moves a hologram to the next, previous or a numbered page for one user, then refreshes it for
 * that user if they are online. Arguments are tried as a hologram name until one matches; each
 * later word is tried as an action, then as an online player's name, then as a page number, and
 * otherwise it becomes the player name. Pages are tracked per user by unique id.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Modules.Holograms.CMIHologram;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.command.CommandSender;

public class hologrampages implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
    }

    @Override
    @CAnnotation(info = "Change hologram page", args = "[holoName] (playerName) (next/prev/[pageNumber])", tab = { "holograms", "playername",
	"next%%prev%%" }, regVar = { 1, 2, 3 }, consoleVar = { 2, 3 }, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	
	pageAction action = null;
	Integer page = null;
	CMIHologram holo = null;
	String playerName = null;
	
	// For example "lobby 2" sets page 2 with action exact, and "lobby Steve" with Steve online
	// sets the player name. Since action is reassigned for every word after the hologram, the last
	// word decides it.
	for (String string : args) {
	    if (holo == null) {
		holo = plugin.getHologramManager().getByName(string);
	    } else {
		action = pageAction.getByName(string);
		if (action == null) {
		    CMIUser user = plugin.getPlayerManager().getUser(string);
		    if (user != null && user.isOnline())
			playerName = string;
		    else {
			try {
			    page = Integer.parseInt(string);
			    action = pageAction.exact;
			} catch (Exception e) {
			    playerName = string;
			}
		    }
		}
	    }
	}
	
	// Without any argument matching a hologram the command returns false.
	if (holo == null)
	    return false;
	
	CMIUser cu = plugin.getUser(sender, playerName, this);
	if (cu == null)
	    return null;
	
	// With no action given, the hologram moves to the next page.
	if (action == null)
	    action = pageAction.next;

	switch (action) {
	case next:
	    holo.goToNextPage(cu.getUniqueId());
	    break;
	case prev:
	    holo.goToPrevPage(cu.getUniqueId());
	    break;
	case exact:
	    // Typing "exact" as a word sets this action without a page, and that case ends here with
	    // false.
	    if (page == null)
		return false;
	    holo.goToPage(cu.getUniqueId(), page);
	    break;
	}

	if (cu.isOnline())
	    holo.update(cu.getPlayer());
	
	// Null is returned on success as well as on the refusals above.
	return null;
    }

    /**
     * Page actions, matched case-insensitively by getByName, which returns null for any word that
     * is not an action name.
     */
    private enum pageAction {
	next, prev, exact;
	public static pageAction getByName(String name) {
	    for (pageAction one : pageAction.values()) {
		if (one.name().equalsIgnoreCase(name))
		    return one;
	    }
	    return null;
	}
    }
}
