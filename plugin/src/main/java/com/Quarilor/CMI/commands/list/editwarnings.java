/*
 * Lists, deletes and clears player warnings. Arguments set a page ("-p:"), a 1-based warning id
 * ("-id:"), one action keyword and a player name; with no action it lists. Each list row carries a
 * click that runs this command with "delete" and its position, and delete then reruns the list, so
 * the view refreshes after each removal. Changed users are queued for a delayed save.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Warnings.CMIPlayerWarning;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;
import com.Quarilor.CMI.utils.DateFormat;

import java.util.Map;
import java.util.UUID;

import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.Time.CMITimeManager;

import org.bukkit.command.CommandSender;

public class editwarnings implements Cmd {

	@Override
	public void getExtra(ConfigReader config) {

		config.get("list", "{gcs}[place]{gcp}. {gcs}[time] {gcp}by {gcs}[warnedBy] {gcp}for: {gcs}[warnedFor]");
		config.get("hover", "{gcp}Expires in: {gcs}[time]");
		config.get("cleared", "{gcp}All warnings from player got cleared");
		config.get("allCleared", "{gcp}All warnings from ALL players got cleared");
		
	}

	/**
	 * Action names are matched against arguments without regard to case.
	 */
	private enum actions {
		delete,
		clear,
		clearall,
		list
	}

	@Override
	@CAnnotation(priority = 48, info = "Check player warnings", args = "(playerName/clearall) (clear)", tab = { "playername%%clearall", "clear%%" }, regVar = { 0, 1, 2, 3 }, consoleVar = { 1, 2, 3 }, others = true)
	public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

		String playerName = null;

		int page = 1;

		Integer id = null;

		actions ca = null;

		// Only the first action keyword is taken; later keywords fall through and may become the
		// player name.
		argLoop: for (String arg : args) {

			if (arg.startsWith("-p:")) {
				try {
					// Bad numbers are ignored, leaving the page at 1 or the id null.
					page = Integer.parseInt(arg.substring("-p:".length()));
				} catch (Exception e) {
				}
				continue;
			}

			if (arg.startsWith("-id:")) {
				try {
					id = Integer.parseInt(arg.substring("-id:".length()));
				} catch (Exception e) {
				}
				continue;
			}

			if (ca == null) {
				for (actions one : actions.values()) {
					if (one.name().equalsIgnoreCase(arg)) {
						ca = one;
						continue argLoop;
					}
				}
			}

			if (playerName == null) {
				playerName = arg;
			}
		}

		if (ca == null)
			ca = actions.list;

		CMIUser u = null;
		switch (ca) {
		case delete:
			u = plugin.getUser(sender, playerName, this);
			if (u == null)
				return null;

			// Delete returns false without an id.
			if (id == null)
				return false;

			// The id is 1-based, so id 3 removes index 2. An id above the list size removes
			// nothing. id - 1 is an int, so the removal is by index, not by object.
			if (u.getWarnings() != null && u.getWarnings().size() >= id) {
				u.getWarnings().remove(id - 1);
			}

			u.addForDelayedSave();

			// Shows the updated list right after the deletion.
			plugin.performCommand(sender, CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + " " + u.getName() + " list");

			break;
		case clear:
			u = plugin.getUser(sender, playerName, this);
			if (u == null)
				return null;

			if (u.getWarnings() == null) {
				CMILC.info("warnings", sender, "noWarnings");
				return true;
			}

			u.getWarnings().clear();

			u.addForDelayedSave();

			CMILC.info(this, sender, "cleared");

			break;
		case clearall:
			// Users without a warnings list are skipped. Every other user is cleared and queued
			// for saving.
			for (Map.Entry<UUID, CMIUser> one : plugin.getPlayerManager().getAllUsers().entrySet()) {
				if (one.getValue().getWarnings() == null)
					continue;
				one.getValue().getWarnings().clear();
				one.getValue().addForDelayedSave();
			}

			CMILC.info(this, sender, "allCleared");
			break;
		case list:
			u = plugin.getUser(sender, playerName, this);
			if (u == null)
				return null;

			if (u.getWarnings() == null) {
				CMILC.info("warnings", sender, "noWarnings");
				return true;
			}

			// Ten warnings per page.
			PageInfo pi = new PageInfo(10, u.getWarnings().size(), page);

			for (CMIPlayerWarning one : u.getWarnings()) {
				if (pi.isBreak())
					break;

				if (pi.isContinue())
					continue;

				RawMessage rm = new RawMessage();
				rm.addText(CMILC.getIM(this, "list", "[place]", pi.getPositionForOutput(), "[time]", DateFormat.MiliToDate(one.getGivenAt()), "[warnedBy]",
						one.getGivenBy(), "[warnedFor]", one.getReason() == null ? one.getCategory().getDefaultReason() : one.getReason()));
				// Time left is the time the warning was given plus the category lifetime, minus
				// the current time.
				rm.addHover(CMILC.getIM(this, "hover", "[time]", CMITimeManager.to24hourShort(one.getGivenAt() + one.getCategory().getLifeTime() - System.currentTimeMillis())));
				// Building here ends the row text, so the delete symbol gets its own hover and
				// click.
				rm.build();
				rm.addText(LC.modify_deleteSymbol.getLocale());
				rm.addHover(LC.modify_deleteSymbolHover.getLocale("[text]", ""));
				// The delete link passes the position shown in the list as the id, and delete
				// turns it back into an index by subtracting one.
				rm.addCommand(CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + " delete " + u.getName() + " -id:" + pi.getPositionForOutput());
				rm.build();
				rm.show(sender);
			}

			pi.autoPagination(sender, CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + " " + u.getName(), "-p:");
			break;
		}

		return true;
	}

}
