/*
 * Shows a paged ranking of voters taken from the Votifier manager's top map and marks the
 * requested player's own row. perform reads a page number and a player name, resolves the user,
 * then walks the ranking once to find that user's place. It prints a header, an own-place line
 * before the page when needed, the page rows, an own-place line after the page when needed, and
 * pagination links. The keys registered in getExtra are the templates that CMILC.info looks up.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Hooks.CMIHookType;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.command.CommandSender;

public class votetop implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("topLine", "{gcp}----- TopVotes {gcp}-----");
	c.get("list", "{gcp}[place]. {gcs}[playerDisplayName]{gcp}: {gcs}[votes]");
	c.get("ownLine", "{gcu}[place]. {gcs}[playerDisplayName]{gcp}: {gcs}[votes]");
    }

    @Override
    @CAnnotation(info = "Check top vote list", args = "(playerName)", tab = "playername", explanation = {}, regVar = {
	0, 1, 2 }, consoleVar = { 1, 2 }, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	// Nothing is printed, not even the header, while the Votifier hook is off.
	if (!CMIHookType.Votifier.isEnabled()) {
	    LC.info_FeatureNotEnabled.sendMessage(sender);
	    return null;
	}

	int page = 1;
	String oPlayer = null;
	// An argument that parses as an integer becomes the page, and any other argument becomes the
	// player, so with several of either kind the last one wins; for example {"Steve","3"} gives
	// page 3 for Steve.
	for (String one : args) {
	    try {
		page = Integer.parseInt(one);
		continue;
	    } catch (Exception e) {
	    }
	    oPlayer = one;
	}

	CMIUser user = plugin.getUser(sender, oPlayer, this);
	if (user == null)
	    return null;

	ConcurrentSkipListMap<Integer, CMIUser> map = plugin.getVotifierManager().getTop();
	PageInfo pageInfo = new PageInfo(10, map.size(), page);

	// place counts entries up to and including the first one whose name matches the user, and
	// entries with null names still add to the count; with no match it ends equal to map.size().
	int place = 0;
	for (Map.Entry<Integer, CMIUser> one : map.entrySet()) {
	    place++;
	    if (one.getValue().getName(false) == null)
		continue;
	    if (one.getValue().getName(false).equals(user.getName(false)))
		break;
	}
	CMILC.info(this, sender, "topLine");
	// A user whose place comes before the page's start gets their own line above the page rows.
	if (pageInfo.getStart() > place) {
	    Snd snd = new Snd().setSender(sender).setTarget(user);
	    CMILC.info(this, sender, "ownLine", "[place]", place, snd, "[votes]", user.getVotifierVotes());
	}

	// Which rows belong to the requested page is decided by PageInfo, and the loop stops once
	// isBreak reports the end of the page.
	for (Map.Entry<Integer, CMIUser> one : map.entrySet()) {
	    if (!pageInfo.isEntryOk())
		continue;
	    if (pageInfo.isBreak())
		break;
	    if (one.getValue().getName() == null)
		continue;
	    Snd snd = new Snd().setSender(sender).setTarget(one.getValue());
	    // The user's own row inside the page uses the ownLine template instead of list.
	    if (one.getValue().getName(false).equals(user.getName(false))) {
		CMILC.info(this, sender, "ownLine", "[place]", pageInfo.getPositionForOutput(), snd, "[votes]",
		    one.getValue().getVotifierVotes());
		continue;
	    }
	    CMILC.info(this, sender, "list", "[place]", pageInfo.getPositionForOutput(), snd, "[votes]",
		one.getValue().getVotifierVotes());
	}

	// A user ranked past the page's end gets their own line again below the rows, so their rank is
	// always visible.
	if (pageInfo.getEnd() + 1 < place) {
	    Snd snd = new Snd().setSender(sender).setTarget(user);
	    CMILC.info(this, sender, "ownLine", "[place]", place, snd, "[votes]", user.getVotifierVotes());
	}

	// The pagination command carries the user's name, so moving to other pages keeps the same
	// player.
	pageInfo.autoPagination(sender,
	    CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + " " + user.getName(false));

	return true;
    }
}
