/*
 * Lists a player's warnings one page at a time, ten rows per PageInfo page. Each row is a raw
 * message with a hover showing the time left before the warning expires and its points. perform
 * reads a -p: page flag and the first other argument as the player, resolves the user, and prints
 * a total-points header followed by the page rows. The pagination links reuse the -p: prefix, so
 * later pages are parsed the same way.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Warnings.CMIPlayerWarning;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;
import com.Quarilor.CMI.utils.DateFormat;

import java.util.Arrays;

import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.Time.CMITimeManager;

import org.bukkit.command.CommandSender;

public class warnings implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("totalPoints",
	    "{gcp}---- {gcs}[playerDisplayName] {gcp}total violation points: {gcs}[totalPoints] {gcp}----");
	c.get("noWarnings", "{gcp}Player doesn't have any warnings");
	c.get("list", "{gcp}[place]. {gcs}[time] {gcp}by [warnedBy] {gcn}for: {gcp}[warnedFor]");
	c.get("hover", Arrays.asList("{gcp}Expires in: {gcs}[time]", "{gcp}Violation points: {gcs}[points]"));
    }

    @Override
    @CAnnotation(info = "Check player warnings", args = "(playerName)", tab = "playername", explanation = {}, regVar = {
	0, 1, 2 }, consoleVar = { 1, 2 }, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	String oPlayer = null;

	int page = 1;
	// "-p:3" selects page 3, and a non-numeric value leaves page at 1. Only the first other
	// argument becomes the player; any later ones are ignored.
	for (String one : args) {
	    if (one.startsWith("-p:")) {
		try {
		    page = Integer.parseInt(one.substring("-p:".length()));
		} catch (Exception e) {
		}
		continue;
	    }
	    if (oPlayer == null) {
		oPlayer = one;
		continue;
	    }
	}

	CMIUser u = plugin.getUser(sender, oPlayer, this);
	if (u == null)
	    return null;

	// Only a null list gives noWarnings; an empty list still prints the header with no rows.
	if (u.getWarnings() == null) {
	    CMILC.info(this, sender, "noWarnings");
	    return true;
	}

	PageInfo pageInfo = new PageInfo(10, u.getWarnings().size(), page);

	Snd snd = new Snd();
	snd.setTarget(u);
	snd.setSender(sender);
	CMILC.info(this, sender, "totalPoints", "[totalPoints]", u.getWarningPoints(), snd);

	for (CMIPlayerWarning oneWarn : u.getWarnings()) {

	    // isBreak is checked before isContinue, so the loop ends as soon as the page is full.
	    if (pageInfo.isBreak())
		break;

	    if (pageInfo.isContinue())
		continue;

	    RawMessage rm = new RawMessage();
	    // A warning without its own reason shows its category's default reason.
	    rm.addText(CMILC.getIM(this, "list", "[place]", pageInfo.getPositionForOutput(), "[time]",
		DateFormat.MiliToDate(oneWarn.getGivenAt()), "[warnedBy]", oneWarn.getGivenBy(), "[warnedFor]",
		oneWarn.getReason() == null ? oneWarn.getCategory().getDefaultReason() : oneWarn.getReason()));

	    // The time left is given-at plus the category lifetime minus now; for example, a warning
	    // given 1000 ms ago with a lifetime of 5000 ms shows 4000 ms. An expired warning yields a
	    // negative value here.
	    rm.addHover(CMILC.getIML(this, "hover", "[time]",
		CMITimeManager.to24hourShort(
		    oneWarn.getGivenAt() + oneWarn.getCategory().getLifeTime() - System.currentTimeMillis()),
	    "[points]", oneWarn.getCategory().getPoints()));
	    rm.build();
	    rm.show(sender);

	}

	// The player name and the -p: prefix are passed so the page links rebuild this same command.
	pageInfo.autoPagination(sender,
	    CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + " " + u.getName(), "-p:");

	return true;
    }
}
