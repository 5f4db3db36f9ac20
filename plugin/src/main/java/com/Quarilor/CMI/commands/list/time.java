/*
 * Reports or changes world time for the time command. With no arguments, a single world name, or
 * "all", it shows each chosen world's time in 24h, 12h and tick form, flagging worlds whose
 * daylight cycle is off or that the time manager tracks for automatic real time. Any other input
 * needs the edit permission. It picks target worlds from the last argument and applies the action
 * named in args[0] to each one. Most actions go through the time manager's setTime, and timeSet
 * reports the result; the freeze and autorealtime actions also toggle the doDaylightCycle game
 * rule and the tracked world list saved in config.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.TimeInfo;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager.CMIPerm;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class time implements Cmd {
    @Override
    public void getExtra(ConfigReader cfg) {
	// Registers default message templates by key; placeholders such as [24h], [12h], [ticks] and
	// [world] are filled in later through getIM or info.
	cfg.get("check", "&eTime: &6[24h] &eor &6[12h] &eor &6[ticks]ticks &ein &6[world]");
	cfg.get("frozen", " &c(-)");
	cfg.get("frozenTime", "&eFrozen time");
	cfg.get("real", " &6(+)");
	cfg.get("realTime", "&eAutomatic real time");
	cfg.get("autorealstart", "&eAutomatic time adjustment for &6[world] &estarted");
	cfg.get("autorealstop", "&eAutomatic time adjustment for &6[world] &estoped");

	cfg.get("gotfrozen", "&6[world] &etime have been frozen");
	cfg.get("gotunfrozen", "&6[world] &etime have been unfrozen");
	cfg.get("cantset", "&eCan't set time to this value");
	cfg.get("setto", "&eTime set to &6[24h] &eor &6[12h] &eor &6[ticks]ticks &efor &6[world]");
	cfg.get("am", "&eAM");
	cfg.get("pm", "&ePM");
    }

    @Override
    @CAnnotation(priority = 230, info = "&eControls server time", args = "(-smooth)", tab = { "freeze%%unfreeze%%day%%night%%dusk%%morning%%add%%take%%realtime%%autorealtime", "start%%stop" }, explanation = { "Example:",
									"/day",
									"/night",
									"/time 13:00:00",
									"/time 1pm",
									"/time 13",
									"/time 7000ticks",
									"/time 1pm MyWorld",
									"/time 1pm all",
									"/time add 0:30",
									"/time take 0:30",
									"/time freeze",
									"/time unfreeze",
									"/time realtime",
									"/time autorealtime start/stop"
    }, regVar = -66, consoleVar = -66, alias = true, customAlias = { "!+day:day", "!+night:night", "!+morning:morning", "!+dusk:dusk" })
    public Boolean perform(CMI cmi, CommandSender sender, String[] args) {

	List<World> worldList = new ArrayList<World>();

	// "-smooth" inverts the configured smoothing default rather than forcing it on, and each match
	// reassigns from config, so giving it twice still means one inversion.
	boolean timeSmooth = cmi.getConfigManager().isAutoTimeSmooth();
	for (String arg : args) {
	    if (arg.equalsIgnoreCase("-smooth"))
		timeSmooth = !cmi.getConfigManager().isAutoTimeSmooth();
	}

	// Report mode; a lone "-smooth" is one argument but not a world name, so it goes to the edit
	// path below.
	if (args.length == 0 || args.length == 1 && Bukkit.getWorld(args[0]) != null || args.length == 1 && args[0].equalsIgnoreCase("all")) {
	    if (sender instanceof Player && args.length == 0)
		worldList.add(((Player) sender).getWorld());

	    if (args.length == 1 && Bukkit.getWorld(args[0]) != null)
		worldList.add(Bukkit.getWorld(args[0]));

	    // A console sender with no arguments has no world of its own, so every loaded world is
	    // listed.
	    if (args.length == 0 && !(sender instanceof Player) || args.length == 1 && args[0].equalsIgnoreCase("all")) {
		worldList.addAll(Bukkit.getWorlds());
	    }

	    if (worldList.isEmpty())
		return false;

	    for (World w : worldList) {

		RawMessage rm = new RawMessage();

		rm.add(cmi.getIM(this, "check", "[24h]", cmi.getTimeManager().to24hour(w.getTime()), "[12h]", cmi.getTimeManager().to12hour(w.getTime()), "[ticks]", w.getTime(), "[world]", w.getName()));

		// The game rule is compared as a string, so the frozen marker appears only when the rule
		// reads "false".
		if (w.getGameRuleValue("doDaylightCycle").equalsIgnoreCase("false")) {
		    rm.add(cmi.getIM(this, "frozen"), cmi.getIM(this, "frozenTime"));
		}

		if (cmi.getTimeManager().getWorlds().contains(w.getName())) {
		    rm.add(cmi.getIM(this, "real"), cmi.getIM(this, "realTime"));
		}

		rm.show(sender);
	    }

	    return true;
	}

	// If the permission check fails, the command ends here without changing any world.
	if (!CMIPerm.command_time_edit.hasPermission(sender, true))
	    return true;

	// The last argument selects the worlds: "/time 1pm MyWorld" targets MyWorld, while in "/time
	// 1pm" no world is named "1pm", so the sender's own world is used below.
	if (args[args.length - 1].equalsIgnoreCase("all")) {
	    worldList.addAll(Bukkit.getWorlds());
	} else {
	    World world = Bukkit.getWorld(args[args.length - 1]);
	    if (world != null)
		worldList.add(world);
	}

	if (worldList.isEmpty() && sender instanceof Player) {
	    worldList.add(((Player) sender).getWorld());
	}

	if (worldList.isEmpty()) {
	    sender.sendMessage(cmi.getLM().getMessage("info.NoWorld"));
	    return true;
	}

	for (World world : worldList) {
	    if (args[0].equalsIgnoreCase("freeze")) {
		cmi.info(this, sender, "gotfrozen", "[world]", world.getName());
		world.setGameRuleValue("doDaylightCycle", "false");
	    } else if (args[0].equalsIgnoreCase("unfreeze")) {
		cmi.info(this, sender, "gotunfrozen", "[world]", world.getName());
		world.setGameRuleValue("doDaylightCycle", "true");
	    } else if (args[0].equalsIgnoreCase("day")) {
		timeSet(cmi, sender, cmi.getTimeManager().setTime(world, cmi.getConfigManager().TimeDay, timeSmooth), world);
	    } else if (args[0].equalsIgnoreCase("night")) {
		timeSet(cmi, sender, cmi.getTimeManager().setTime(world, cmi.getConfigManager().TimeNight, timeSmooth), world);
	    } else if (args[0].equalsIgnoreCase("morning")) {
		timeSet(cmi, sender, cmi.getTimeManager().setTime(world, cmi.getConfigManager().TimeMorning, timeSmooth), world);
	    } else if (args[0].equalsIgnoreCase("dusk")) {
		timeSet(cmi, sender, cmi.getTimeManager().setTime(world, cmi.getConfigManager().TimeDusk, timeSmooth), world);
	    } else if (args[0].equalsIgnoreCase("add") && args.length > 1) {

		// The current time is turned into a 24h string and parsed back so it can be summed field
		// by field with the amount. No carry is done here: 13:45:00 add 0:30 gives minutes 75,
		// which is left to setTime to handle.
		String time = cmi.getTimeManager().to24hour(world.getTime());

		TimeInfo ti = cmi.getTimeManager().stringToTimeInfo(time);
		TimeInfo ti2 = cmi.getTimeManager().stringToTimeInfo(args[1]);

		ti.setHours(ti.getHours() + ti2.getHours());
		ti.setMinutes(ti.getMinutes() + ti2.getMinutes());
		ti.setSeconds(ti.getSeconds() + ti2.getSeconds());
		timeSet(cmi, sender, cmi.getTimeManager().setTime(world, ti, timeSmooth), world);
	    } else if (args[0].equalsIgnoreCase("take") && args.length > 1) {

		String time = cmi.getTimeManager().to24hour(world.getTime());

		TimeInfo ti = cmi.getTimeManager().stringToTimeInfo(time);
		TimeInfo ti2 = cmi.getTimeManager().stringToTimeInfo(args[1]);

		// Subtraction is also per field, so fields can go negative, e.g. 00:10:00 take 0:30 leaves
		// minutes at -20.
		ti.setHours(ti.getHours() - ti2.getHours());
		ti.setMinutes(ti.getMinutes() - ti2.getMinutes());
		ti.setSeconds(ti.getSeconds() - ti2.getSeconds());

		timeSet(cmi, sender, cmi.getTimeManager().setTime(world, ti, timeSmooth), world);
	    } else if (args[0].equalsIgnoreCase("realtime")) {
		// Real time comes from the server's local clock, formatted as HH:mm:ss, the same form
		// setTime accepts from users.
		String date = new SimpleDateFormat("HH:mm:ss").format(Calendar.getInstance().getTime());
		timeSet(cmi, sender, cmi.getTimeManager().setTime(world, date, timeSmooth), world);
	    } else if (args[0].equalsIgnoreCase("autorealtime")) {
		if (args.length > 1) {
		    if (args[1].equalsIgnoreCase("start")) {

			String date = new SimpleDateFormat("HH:mm:ss").format(Calendar.getInstance().getTime());
			// The daylight cycle is turned off so that only the time manager's timer moves the
			// clock. The setTime result is not checked and no "setto" message is sent on this
			// path.
			world.setGameRuleValue("doDaylightCycle", "false");
			cmi.getTimeManager().setTime(world, date, timeSmooth);
			// Only a name not already present is added, which keeps the list free of duplicates
			// before it is saved under Time.AutoTime.Worlds.
			if (!cmi.getTimeManager().getWorlds().contains(world.getName())) {
			    cmi.getTimeManager().getWorlds().add(world.getName());
			    cmi.getConfigManager().ChangeConfig("Time.AutoTime.Worlds", cmi.getTimeManager().getWorlds());
			}
			cmi.getTimeManager().runTimer();
			sender.sendMessage(cmi.getLM().getMessage("command.time.info.autorealstart", "[world]", world.getName()));
		    } else if (args[1].equalsIgnoreCase("stop")) {
			// Stopping removes the world, saves the list and turns the daylight cycle back on; any
			// second argument other than start or stop does nothing.
			cmi.getTimeManager().getWorlds().remove(world.getName());
			cmi.getConfigManager().ChangeConfig("Time.AutoTime.Worlds", cmi.getTimeManager().getWorlds());
			world.setGameRuleValue("doDaylightCycle", "true");
			cmi.info(this, sender, "autorealstop", "[world]", world.getName());
		    }
		}
	    } else {
		// Free-form values such as "13:00:00", "1pm", "13" or "7000ticks" are parsed by setTime;
		// "add" or "take" without an amount also end up here.
		timeSet(cmi, sender, cmi.getTimeManager().setTime(world, args[0], timeSmooth), world);
	    }
	}
	return true;
    }

    /**
     * setTime returns -1 when it cannot set the value, which leads to "cantset". Otherwise the new
     * time is reported, followed by the frozen and real-time markers as they stand after the
     * change.
     */
    private void timeSet(CMI cmi, CommandSender sender, long time, World world) {
	if (time == -1) {
	    cmi.info(this, sender, "cantset");
	} else {
	    sender.sendMessage(cmi.getIM(this, "setto", "[24h]", cmi.getTimeManager().to24hour(time), "[12h]", cmi.getTimeManager().to12hour(time), "[ticks]", time, "[world]", world.getName()) +
		(world.getGameRuleValue("doDaylightCycle").equalsIgnoreCase("false") ? cmi.getIM(this, "frozen") : "") +
		(cmi.getTimeManager().getWorlds().contains(world.getName()) ? cmi.getIM(this, "real") : ""));
	}
    }
}
