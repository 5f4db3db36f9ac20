/*
 * Shows or changes a player's personal (client-side) time through configurable messages. getExtra
 * registers the message keys with default texts. perform finds the target player among the
 * arguments, then either reports that player's current time or applies the first remaining
 * argument. That argument can be freeze, unfreeze, reset, a named preset, the server clock or a
 * free-form time. Preset and free-form times go through the time manager, and timeSet turns the
 * tick value it returns into a confirmation or failure message.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.Snd;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ptime implements Cmd {

	@Override
	public void getExtra(ConfigReader c) {
		c.get("check", "&ePersonal Time: &6[24h] &eor &6[12h] &eor &6[ticks]ticks");
		c.get("frozen", " &c(-)");
		c.get("gotreseted", "&6[playerDisplayName] &etime has been reset");
		c.get("gotfrozen", "&6[playerDisplayName] &etime has been frozen");
		c.get("gotunfrozen", "&6[playerDisplayName] &etime has been unfrozen");
		c.get("setto", "&eTime set to &6[24h] &eor &6[12h] &eor &6[ticks]ticks &efor &6[playerDisplayName]");
	}

	@Override
	@CAnnotation(priority = 230, info = "&eControls player personal time", args = "", tab = { "freeze%%unfreeze%%day%%night%%dusk%%down%%realtime",
			"playername" }, explanation = { "Example:", "/ptime 13:00:00", "/ptime 1pm", "/ptime 13", "/ptime 7000ticks", "/ptime Steve 1pm", "/ptime freeze",
					"/ptime unfreeze", "/ptime realtime", "/ptime reset" }, regVar = { 0, 1, 2 }, consoleVar = 2, alias = true)
	public Boolean perform(CMI plugin, CommandSender sender, String[] vars) {

		// Mutable copy so that matched player names can be removed, while vars keeps the original
		// count for the length checks below.
		List<String> args = new LinkedList<String>(Arrays.asList(vars));

		boolean smooth = false;

		// The smooth flag may sit anywhere among the arguments and is passed on to every setPTime
		// call.
		for (String one : vars) {
			if (one.equalsIgnoreCase("-smooth")) {
				smooth = true;
			}
		}

		Player player = null;

		// Looping over a copy avoids a ConcurrentModificationException when removing from args; if
		// several arguments resolve to players, the last one becomes the target.
		List<String> Largs = new ArrayList<String>();
		Largs.addAll(args);
		for (String one : Largs) {
			Player test = plugin.getPlayer(one);
			if (test != null) {
				player = test;
				args.remove(one);
			}
		}

		// The sender targets themselves only with zero or one argument, so "/ptime 1pm" from a
		// player applies to that player.
		if (player == null && sender instanceof Player && (vars.length == 1 || vars.length == 0))
			player = (Player) sender;

		if (player == null) {
			sender.sendMessage(plugin.getLM().getMessage("info.NotOnline"));
			return true;
		}

		// Report-only cases: no arguments, console with one argument (which must have been a
		// player), a single argument that names a player, or only player names given.
		if (vars.length == 0 || vars.length == 1 && !(sender instanceof Player) || vars.length == 1 && plugin.getPlayer(vars[0]) != null || args.isEmpty()) {

			// Modulo 24000 folds the absolute tick count into one day cycle, so 30000 is shown as
			// 6000.
			sender.sendMessage(plugin.getLM().getMessage("command.ptime.info.check", "[24h]", plugin.getTimeManager().to24hour(player.getPlayerTime() % 24000),
					"[12h]", plugin.getTimeManager().to12hour(player.getPlayerTime() % 24000), "[ticks]", player.getPlayerTime() % 24000, player)

					+ (!player.isPlayerTimeRelative() ? plugin.getLM().getMessage("command.ptime.info.frozen") : ""));
			return true;
		}

		if (!player.getName().equalsIgnoreCase(sender.getName()) && !PermissionsManager.CMIPerm.command_$1_others.hasPermission(sender, true, getClass().getSimpleName()))
			return true;

		Snd send = new Snd();
		send.setSender(sender);
		send.setTarget(player);

		if (args.get(0).equalsIgnoreCase("freeze")) {
			// Stores the current time of day as a fixed, non-relative value, so the client time
			// stops advancing.
			player.setPlayerTime(player.getPlayerTime() % 24000, false);
			plugin.info(this, sender, "gotfrozen", send);

		} else if (args.get(0).equalsIgnoreCase("unfreeze")) {
			// A relative player time is an offset added to the world time, so subtracting the
			// world time keeps the shown time unchanged at the moment of unfreezing.
			player.setPlayerTime(player.getPlayerTime() - player.getWorld().getTime(), true);
			plugin.info(this, sender, "gotunfrozen", send);
		} else if (args.get(0).equalsIgnoreCase("day"))
			timeSet(plugin, sender, plugin.getTimeManager().setPTime(player, plugin.getConfigManager().TimeDay, smooth), player);
		else if (args.get(0).equalsIgnoreCase("reset")) {
			player.resetPlayerTime();
			plugin.info(this, sender, "gotreseted", send);
		} else if (args.get(0).equalsIgnoreCase("night"))
			timeSet(plugin, sender, plugin.getTimeManager().setPTime(player, plugin.getConfigManager().TimeNight, smooth), player);
		else if (args.get(0).equalsIgnoreCase("morning"))
			timeSet(plugin, sender, plugin.getTimeManager().setPTime(player, plugin.getConfigManager().TimeMorning, smooth), player);
		else if (args.get(0).equalsIgnoreCase("dusk"))
			timeSet(plugin, sender, plugin.getTimeManager().setPTime(player, plugin.getConfigManager().TimeDusk, smooth), player);
		else if (args.get(0).equalsIgnoreCase("realtime")) {
			// Uses the server clock, formatted like a typed time, so setPTime parses it the same
			// way.
			SimpleDateFormat s = new SimpleDateFormat("HH:mm:ss");
			String time = s.format(Calendar.getInstance().getTime());
			timeSet(plugin, sender, plugin.getTimeManager().setPTime(player, time, smooth), player);
		} else
			timeSet(plugin, sender, plugin.getTimeManager().setPTime(player, args.get(0), smooth), player);
		return true;
	}

	/**
	 * A result of -1 means setPTime could not apply the time and selects the generic "cantset"
	 * message. Other negative results are shifted by one day for the ticks field only, so -2000
	 * shows as 22000.
	 */
	private void timeSet(CMI plugin, CommandSender sender, long time, Player player) {
		Snd send = new Snd();
		send.setSender(sender);
		send.setTarget(player);
		if (time == -1)
			plugin.info("time", sender, "cantset", send);
		else
			plugin.info(this, sender, "setto", "[24h]", plugin.getTimeManager().to24hour(time), "[12h]", plugin.getTimeManager().to12hour(time), "[ticks]",
					time < 0 ? time + 24000 : time, send);
	}
}
