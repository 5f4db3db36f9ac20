/*
 * Moves one player's view of a named hologram to the next page, the previous page or a given page,
 * then asks the hologram to redraw for that player if they are online. Arguments are scanned in
 * order. The first argument that names a hologram becomes the hologram. Each later argument is
 * tried as an action word, then as an online player name, then as a page number.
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
    public void getExtra(ConfigReader cfg) {
    }

    private enum pageAction {
	next, prev, exact;

	/**
	 * Matches next, prev and exact without regard to case, and returns null for any other word;
	 * perform then tries that word as a player name or a page number.
	 */
	public static pageAction getByName(String name) {
	    for (pageAction one :
		 values()) {
		if (one.name().equalsIgnoreCase(name))
		    return one;
	    }
	    return null;
	}
    }

    @Override
    @CAnnotation(info = "Change hologram page", args = "[holoName] (playerName) (next/prev/[pageNumber])", tab = {
	"holograms",
	"playername",
	"next%%prev%%"
    }, regVar = { 1, 2, 3 }, consoleVar = { 2, 3 }, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	pageAction pa = null;
	Integer page = null;

	CMIHologram hologram = null;

	String playerName = null;

	for (String one : args) {
	    if (hologram == null) {
		hologram = plugin.getHologramManager().getByName(one);
		continue;
	    }

	    // pa is reassigned for every argument after the hologram, so the final argument decides
	    // the action; a trailing player name leaves it null, and the switch falls back to next.
	    pa = pageAction.getByName(one);

	    if (pa == null) {

		CMIUser u = plugin.getPlayerManager().getUser(one);
		if (u != null && u.isOnline()) {
		    playerName = one;
		    continue;
		}

		try {
		    page = Integer.parseInt(one);
		    pa = pageAction.exact;
		} catch (Exception e) {
		    // A word that is neither an online user nor a number is still kept as the player name,
		    // and plugin.getUser below resolves or rejects it.
		    playerName = one;
		}
	    }
	}

	if (hologram == null)
	    return false;

	CMIUser u = plugin.getUser(sender, playerName, this);

	if (u == null)
	    return null;

	if (pa == null)
	    pa = pageAction.next;

	switch (pa) {
	case next:
	    hologram.goToNextPage(u.getUniqueId());
	    break;
	case prev:
	    hologram.goToPrevPage(u.getUniqueId());
	    break;
	case exact:
	    if (page == null)
		return false;
	    hologram.goToPage(u.getUniqueId(), page);
	    break;

	default:
	    break;
	}

	if (u.isOnline())
	    hologram.requestUpdate(u.getPlayer());

	return null;
    }

}
