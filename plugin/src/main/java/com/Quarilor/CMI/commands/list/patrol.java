/*
 * Teleports the sending staff member to the next user the patrol manager selects and reports on
 * that user. It sends the target's name, how long ago they were last patrolled and, if they have
 * notes, a clickable line that runs the note list command for them. The user is marked as
 * patrolled only at the end, so the last-patrol time shown is the previous one.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Teleportations.CMITeleportType;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.Time.CMITimeManager;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class patrol implements Cmd {

	@Override
	public void getExtra(ConfigReader l) {
		l.get("noPatrol", "{gcp}Currently there is no players you can patrol");
		l.get("Patroling", "{gcp}Currently patroling: {gcs}[playerDisplayName]");
		l.get("lastPatrol", "{gcp}Last time patroled {gcs}[time]{gcp}ago");
		l.get("notes", "{gcp}Has {gcs}[amount] {gcp}notes");
	}

	@Override
	@CAnnotation(info = "Patrol", regVar = 0, consoleVar = 666, others = false)
	public Boolean perform(CMI plugin, final CommandSender sender, final String[] args) {
		CMIUser user = plugin.getPatrolManager().getNextUser();
		if (user == null) {
			CMILC.info(this, sender, "noPatrol");
			return null;
		}
		// Both the user record and the Player object are checked for being online before the
		// teleport.
		if (!user.isOnline())
			return false;

		Player player = user.getPlayer();

		if (player == null || !player.isOnline())
			return false;

		Player p = (Player) sender;

		// The location is cloned so the teleport uses a copy of where the target stood at this
		// moment.
		Location loc = player.getLocation().clone();

		plugin.getTeleportHandler().teleportPlayer(p, loc, CMITeleportType.Patrol).thenAccept(e -> {
			if (!e.isSuccess()) {
				return;
			}

			// Runs only after a successful teleport; flight is turned on only if the target is
			// flying and the patroller may fly.
			if (player.isFlying() && p.getAllowFlight())
				p.setFlying(true);
		});

		Snd u = new Snd().setSender(sender).setTarget(player);

		// These messages are sent right away and do not wait for the teleport to finish.
		CMILC.info(this, sender, "Patroling", u);

		// A last-patrol value of 0 or less skips the message; otherwise the elapsed milliseconds
		// are formatted.
		if (user.getLastPatrol() > 0) {
			CMILC.info(this, sender, "lastPatrol", u, "[time]",
					CMITimeManager.to24hourShort(System.currentTimeMillis() - user.getLastPatrol()));
		}

		if (!user.getNotes().isEmpty()) {
			RawMessage rm = new RawMessage();
			rm.addText(CMILC.getIM(this, "notes", u, "[amount]", user.getNotes().size())).addHover(LC.info_Click.getLocale())
					.addCommand(CommandsHandler.getLabel() + " " + note.class.getSimpleName() + " " + player.getName() + " list");
			rm.show(p);
		}

		// Called after lastPatrol is read, so the message above shows the earlier patrol, not this
		// one.
		user.setPatroled();

		return true;
	}

}
