/*
 * Teleports every online player except the sender to the location of a target, who is either named
 * or resolved from the sender. A repeating task takes one player from a snapshot list every 2
 * ticks, teleports them, and sends them feedback once the teleport succeeds. The task is kept in a
 * static field, so starting the command again cancels any batch that is still running.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Teleportations.CMITeleportType;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.ArrayList;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Schedulers.CMITask;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class tpall implements Cmd {

	@Override
	public void getExtra(ConfigReader c) {
		c.get("feedback", "{gcp}You have been teleported ({gcs}[world],[x],[y],[z]{gcp}) to {gcs}[playerDisplayName] {gcp}location.");
	}

	/**
	 * This field is shared by every run of the command. It holds the running batch and is cleared
	 * once the batch finishes.
	 */
	private static CMITask sched = null;

	@Override
	@CAnnotation(info = "Teleports all online players to location", args = "(playerName)", tab = "playername", explanation = {}, regVar = {0, 1}, consoleVar = 1)
	public Boolean perform(CMI plugin, final CommandSender sender, final String[] args) {
		// cmi tpall <target>
		// cmi tpall
		String pname = null;

		if (args.length > 0) {
			pname = args[0];
		}

		Player target = plugin.getTarget(sender, pname, this, false);

		if (target == null) {
			return null;
		}

		// The location is captured once, so the batch does not follow the target if they move
		// afterwards.
		Location location = target.getLocation();

		final Snd SEND = new Snd().setSender(sender).setTarget(target);

		if (sched != null)
			sched.cancel();

		// The list is a snapshot, so players who join after this point are not teleported.
		ArrayList<Player> players = new ArrayList<Player>(Bukkit.getOnlinePlayers());

		// Teleports one player every 2 ticks until the list is empty
		sched = CMIScheduler.scheduleSyncRepeatingTask(plugin, () -> {
			// Setting sched to null after cancelling keeps the next run from cancelling a finished
			// task.
			if (players.isEmpty()) {
				sched.cancel();
				sched = null;
				return;
			}
			Player pp = players.remove(0);
			// Skipped entries still use up a 2-tick slot. With three players, teleports happen on
			// ticks 0, 2 and 4, and the task stops on tick 6.
			if (!pp.isOnline() || pp.getName().equalsIgnoreCase(sender.getName()))
				return;
			// The teleport finishes asynchronously, and feedback is sent only if it succeeds. The
			// class literal stands in for this, which inside the lambda does not refer to the
			// command.
			plugin.getTeleportHandler().teleportPlayer(pp, location, CMITeleportType.TpAll).thenAccept(tpAllFeedback -> {
				if (!tpAllFeedback.isSuccess())
					return;
				CMILC.info(tpall.class, pp, "feedback", SEND, location);
			});
		}, 0L, 2L);

		return true;
	}
}
