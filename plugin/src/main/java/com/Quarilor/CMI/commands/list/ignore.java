/*
 * Toggles whether a user ignores another player or everyone, or shows that user's ignore list in
 * pages. perform sorts arguments into a target name, a page number and a -p: owner, and resolves
 * the owner with getUser. It then either toggles one ignore entry and queues a delayed save, or
 * prints 15 entries per page, each with a delete link. "Everyone" is stored as the player
 * manager's empty-user UUID, which the list displays using the "all" text.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;

import java.util.Set;
import java.util.UUID;

import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public class ignore implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("self", "{gcw}Don't be silly, you can't ignore yourself");
	c.get("added", "{gcp}You're now ignoring {gcs}[playerDisplayName]");
	c.get("addedAll", "{gcp}You're now ignoring everyone");
	c.get("all", "{gcp}Everyone");
	c.get("removed", "{gcp}You're no longer ignoring {gcs}[playerDisplayName]");
	c.get("removedAll", "{gcp}You're no longer ignoring everyone");
	c.get("list", "{gcs}[place]{gcp}. {gcs}[playerDisplayName]  ");
	c.get("ignoringYou", "{gcs}[playerDisplayName] {gcp}is ignoring you");
	c.get("empty", "{gcp}Ignore list is empty");
    }

    @Override
    @CAnnotation(priority = 48, info = "Ignores player", args = "(playerName/uuid/all) (-p:[playerName])", tab = "playername%%all", explanation = "cmi.command.ignore.bypass - to bypass ignore list", regVar = {
	0, 1, 2 }, consoleVar = { 1, 2 }, customAlias = "!ignorelist", others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	Integer page = null;
	String name = null;
	String player = null;

	// An argument naming a known user becomes the target first; otherwise a number sets the page,
	// -p: names the owner, and any other text becomes the target. For example "Steve 2" sets
	// target Steve and page 2.
	for (String arg : args) {
	    if (name == null && plugin.getPlayerManager().getUser(arg) != null)
		name = arg;
	    else
		try {
		    page = Integer.parseInt(arg);
		} catch (Exception e) {
		    if (arg.startsWith("-p:"))
			player = arg.substring("-p:".length());
		    else
			name = arg;
		}
	}

	CMIUser u = plugin.getUser(sender, player, this);

	if (u == null)
	    return null;

	// A page number always selects the list view, even when a name was also given.
	if (name != null && page == null) {

	    // Both "all" and the empty-user UUID string toggle the ignore-everyone entry, and its
	    // messages use the console sender as the target.
	    if (name != null && (name.equalsIgnoreCase("all") || name.equalsIgnoreCase(plugin.getPlayerManager()
		.getEmptyUserUUID().toString()))) {

		UUID id = plugin.getPlayerManager().getEmptyUserUUID();
		Snd sd = new Snd().setSender(sender).setTarget(Bukkit.getConsoleSender());

		if (!u.isIgnoring(id)) {
		    u.addIgnore(id, true);
		    CMILC.info(this, sender, "addedAll", sd);
		} else {
		    u.removeIgnore(id);
		    CMILC.info(this, sender, "removedAll", sd);
		}
	    } else {
		CMIUser cU = plugin.getUser(sender, name, this, false);
		if (cU == null)
		    return null;

		// Identity is compared by UUID, so the self check holds whichever name form was used.
		if (u.getUniqueId().equals(cU.getUniqueId())) {
		    CMILC.info(this, sender, "self");
		    return null;
		}

		UUID id = cU.getUniqueId();
		Snd sd = new Snd().setSender(sender).setTarget(cU);

		if (!u.isIgnoring(id)) {
		    u.addIgnore(id, true);
		    CMILC.info(this, sender, "added", sd);
		} else {
		    u.removeIgnore(id);
		    CMILC.info(this, sender, "removed", sd);
		}
	    }
	    // Both toggle branches reach this point, so every change is queued for a delayed save.
	    u.addForDelayedSave();
	    return true;
	}

	int showPage = page == null ? 1 : page;
	Set<UUID> set = u.getIgnores();

	if (set.isEmpty()) {
	    CMILC.info(this, sender, "empty");
	    return null;
	}

	// Entries outside the requested page fail isEntryOk and are skipped, so with 15 per page, page
	// 2 shows entries 16 to 30.
	PageInfo pi = new PageInfo(15, set.size(), showPage);

	for (UUID one : set) {
	    if (!pi.isEntryOk())
		continue;

	    RawMessage rm = new RawMessage();

	    String ball = "";
	    Snd sd = null;

	    if (one.equals(plugin.getPlayerManager().getEmptyUserUUID())) {
		sd = new Snd().setSender(sender).setTarget(Bukkit.getConsoleSender());
		ball = CMILC.getIM(this, "list", "[place]", pi.getPositionForOutput(), sd);
		ball = ball.replace("[playerDisplayName]", CMILC.getIM(this, "all"));
	    } else {
		CMIUser cU = plugin.getPlayerManager().getUser(one);
		sd = new Snd().setSender(sender).setTarget(cU);
		ball = CMILC.getIM(this, "list", "[place]", pi.getPositionForOutput(), sd);
	    }

	    rm.addText(ball);

	    // The delete link reruns this command with the ignored UUID, which toggles that entry off,
	    // and carries -p: with the owner's name when an owner was given. The hover shows the
	    // display name, or the raw UUID when the Snd has no target user.
	    rm.addText(LC.modify_deleteSymbol)
		.addHover(LC.modify_deleteSymbolHover.getLocale("[text]",
		    sd.getTargetUser() == null ? one : sd.getTargetUser().getDisplayName()))
		.addCommand("cmi ignore " + one + (player != null ? " -p:" + u.getName() : ""));

	    rm.show(sender);
	}

	pi.autoPagination(sender, CommandsHandler.getLabel() + " " + this.getClass().getSimpleName());

	return true;
    }

}
