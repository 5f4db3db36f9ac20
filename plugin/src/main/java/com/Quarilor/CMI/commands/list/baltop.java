/*
 * Shows a money leaderboard, ten places per page, from the economy manager's leaderboard. perform
 * reads a page number and an optional player from the arguments and fetches only that page's slice
 * of ranked entries. It renders the slice as one raw message, using the ownLine format for the
 * viewed user's row and the list format for everyone else. If that user ranks outside the page,
 * their line is added above or below the list. An empty slice, or a null result from
 * isRecalculatingTop, starts a rebuild instead and asks the sender to retry.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class baltop implements Cmd {

    @Override
    public void getExtra(ConfigReader config) {
	// Default locale texts; perform fills [total], [place] and [balance], and the Snd passed
	// alongside supplies the player name placeholders.
	config.get("topLine", "{gcp}&m-----{gcs} Balancetop {gcp}&m-----");
	config.get("topLineHover", "{gcp}Server Total: {gcn}[total]");
	config.get("list", "{gcp}[place]{gcp}. {gcs}[playerDisplayName]: {gcn}[balance]");
	config.get("ownLine", "{gcu}[place]{gcp}. {gcs}[playerDisplayName]: {gcn}[balance]");
	config.addComment("hover", "Set to empty field if you want to not show hover over message");
	config.get("hover", "{gcs}[playerName]");
	config.get("recalculating", "{gcs}Baltop is being recalculated, please wait couple seconds and try again");
    }

    @Override
    @CAnnotation(priority = 48, info = "Check top money list", args = "(playerName)", tab = "playername", regVar = {
        0, 1, 2}, consoleVar = {0, 1, 2}, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	if (!plugin.getEconomyManager().isEnabled()) {
	    CMILC.econ_disabled.sendMessage(sender);
	    return true;
	}

	int page = 1;
	String target = null;
	// Each numeric argument overwrites page and each other argument overwrites target, so the last
	// of each wins: "Steve 3" gives page 3 for Steve.
	for (String one : args) {
	    try {
		page = Integer.parseInt(one);
	    } catch (Exception e) {
		target = one;
	    }
	}

	// Console may go on with no user, which drops the own-rank lines and pagination; a player
	// whose lookup yields null ends the command here.
	CMIUser user = plugin.getUser(sender, target, this, sender instanceof Player, true);
	if (user == null && sender instanceof Player)
	    return null;

	// The page is clamped against the record count, and getStart/getEnd bound the slice that
	// getRange returns.
	PageInfo pageInfo = new PageInfo(10, plugin.getEconomyManager().getLeaderboard().getRecordCount(), page);
	List top = plugin.getEconomyManager().getLeaderboard().getRange(pageInfo.getStart(), pageInfo.getEnd());

	// A rebuild is requested and the command stops, so the sender must run it again once the
	// leaderboard has been filled.
	if (plugin.getEconomyManager().isRecalculatingTop() == null || top.isEmpty()) {
	    CMILC.info(this, sender, "recalculating");
	    plugin.getEconomyManager().getLeaderboard().rebuild();
	    return null;
	}

	int own = 0;
	if (user != null)
	    own = plugin.getEconomyManager().getLeaderboard().getRank(user.getUniqueId());

	RawMessage rm = new RawMessage();

	rm.addText(CMILC.getIM(this, "topLine")).addHover(CMILC.getIM(this, "topLineHover", "[total]", plugin.getEconomyManager()
	    .format(plugin.getEconomyManager().getTotalServerMoney())));

	// Places are printed as getStart()+i with i starting at 1, so getStart() counts the places
	// before this page. A rank at or above that start sits above the page: on page 2 (start 10),
	// rank 7 is shown first.
	if (user != null && own > 0 && pageInfo.getStart() >= own) {
	    Snd snd = new Snd().setSender(sender).setTarget(user);
	    rm.addText("\n" + CMILC.getIM(this, "ownLine", "[place]", own, snd, "[balance]", user.getFormatedBalance(plugin
		.getEconomyManager().isBalTopDisplayWithShorts())));
	}

	int i = 0;
	String hover = CMILC.getIM(this, "hover");
	// Entries are treated as raw Map.Entry values keyed by player UUID.
	for (Map.Entry one : (List<Map.Entry>) top) {
	    i++;
	    CMIUser topUser = CMIUser.getUser((UUID) one.getKey());
	    // i is already incremented, so a skipped nameless entry still uses up its place number.
	    if (topUser.getName(false) == null)
		continue;

	    Snd snd = new Snd().setSender(sender).setTarget(topUser);

	    // The viewed user is recognised by matching names, not UUIDs.
	    if (user != null && topUser.getName(false).equals(user.getName(false)))
		rm.addText("\n" + CMILC.getIM(this, "ownLine", "[place]", pageInfo.getStart() + i, snd, "[balance]", topUser.getFormatedBalance(plugin
		    .getEconomyManager().isBalTopDisplayWithShorts())));
	    else
		rm.addText("\n" + CMILC.getIM(this, "list", "[place]", pageInfo.getStart() + i, snd, "[balance]", topUser.getFormatedBalance(plugin
		    .getEconomyManager().isBalTopDisplayWithShorts())));

	    // An empty hover text turns hovers off; otherwise each hover attaches to the row added
	    // just before it.
	    if (!hover.isEmpty())
		rm.addHover(CMILC.getIM(this, "hover", snd));
	}

	// Appends the user's own line after the list when their rank is past the page end; if getEnd()
	// is 9, rank 15 is appended.
	if (user != null && pageInfo.getEnd() + 1 < own) {
	    Snd snd = new Snd().setSender(sender).setTarget(user);
	    rm.addText("\n" + CMILC.getIM(this, "ownLine", "[place]", own, snd, "[balance]", user.getFormatedBalance(plugin
		.getEconomyManager().isBalTopDisplayWithShorts())));
	}

	rm.show(sender);

	// Page links are offered only with a known user, and they repeat that user's name so later
	// pages keep the same target.
	if (user != null)
	    pageInfo.autoPagination(sender, CommandsHandler.getLabel() + " " + baltop.class.getSimpleName() + " " + user.getName(
		false));
	return true;
    }

}
