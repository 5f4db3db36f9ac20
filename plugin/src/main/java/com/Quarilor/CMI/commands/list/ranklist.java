/*
 * Shows a paged list of ranks, where each line is clickable. The page comes from the first
 * argument and stays 1 when it is missing or not numeric. For a player sender, the player's
 * current rank is marked. If RankManager's same-path-only option is on, ranks are limited to those
 * on the same path as the current rank, plus the current rank itself. Each line's hover shows the
 * next ranks or a last-rank note, and a click opens rankinfo for that rank.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Ranks.CMIRank;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ranklist implements Cmd {

    @Override
    public void getExtra(final ConfigReader cfg) {
	cfg.get("list", "{gcs}[place]{gcp}. [currentRankMarker]{gcs}[rankName][currentRankMarker]");
	cfg.get("currentRankMarker", "{gcu}+");
	cfg.get("hoverNext", "{gcp}Next: \n{gcs}[rankList]");
	cfg.get("hoverLast", "{gcu}Last rank");
    }

    @Override
    @CAnnotation(info = "List of possible ranks", regVar = { 0, 1 }, others = false, consoleVar = { 0, 1 }, modules = "ranks")
    public Boolean perform(final CMI plugin, final CommandSender sender, final String[] args) {

	int page = 1;

	// A parse failure is swallowed, so page stays 1.
	if (args.length > 0)
	    try {
		page = Integer.parseInt(args[0]);
	    } catch (Exception e) {
	    }

	CMIRank current = null;

	if (sender instanceof Player)
	    current = plugin.getPlayerManager().getUser((Player) sender).getRank();

	List<CMIRank> ranks = new ArrayList<CMIRank>();

	for (Map.Entry<String, CMIRank> one : plugin.getRankManager().getRanks().entrySet()) {

	    // The filter applies only when the option is on and the sender has a rank. The identity
	    // check keeps the current rank itself in the list.
	    if ((plugin.getRankManager().isListSamePathOnly()) && current != null && !current.isOnSamePathWith(one.getValue()) && current != one.getValue())
		continue;

	    ranks.add(one.getValue());
	}

	// Players get 10 entries per page; the console gets a page size equal to the count, so all
	// ranks fit on one page.
	PageInfo pi = new PageInfo(sender instanceof Player ? 10 : ranks.size(), ranks.size(), page);
	Snd m = new Snd();
	m.setSender(sender);
	m.setTarget(sender);
	m.setSource(sender);
	for (CMIRank one : ranks) {

	    // The loop walks all ranks from the start. PageInfo makes it skip entries before the
	    // requested page and stop after it.
	    if (pi.isContinue())
		continue;

	    if (pi.isBreak())
		break;

	    String currentMarker = "";
	    // The marker is matched by rank name and appears on both sides of the name through the
	    // template.
	    if (current != null && current.getName().equals(one.getName()))
		currentMarker = CMILC.getIM(this, "currentRankMarker");

	    String hoverList = "";
	    // Each next rank goes on its own line with a leading space, so next ranks B and C give " B
	    // \n C".
	    for (CMIRank nrank : one.getNextRanks()) {
		if (!hoverList.isEmpty())
		    hoverList += " \n";
		hoverList += " " + nrank.getDisplayName();
	    }

	    String hoverTxt;

	    if (!hoverList.isEmpty())
		hoverTxt = CMILC.getIM(this, "hoverNext", "[rankList]", hoverList, m);
	    else
		hoverTxt = CMILC.getIM(this, "hoverLast", m);

	    RawMessage rm = new RawMessage();

	    rm.addText(CMILC.getIM(this, "list", "[place]", pi.getPositionForOutput(), "[currentRankMarker]", currentMarker, "[rankName]",
		one.getDisplayName(), m)).addHover(hoverTxt).addCommand("cmi rankinfo " + one.getName());
	    rm.show(sender);
	}

	// The pagination buttons build their command from the label plus the class name "ranklist".
	pi.autoPagination(sender, CommandsHandler.getLabel() + " " + this.getClass().getSimpleName());
	return true;
    }
}
