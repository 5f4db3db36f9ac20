/*
 * Shows or changes a player's personal (client-side) weather. The arguments are scanned in any
 * order into a weather choice, a reset flag, a silent flag and a target name. If neither a weather
 * word nor "reset" is given, the command only reports the target's current personal weather.
 * Otherwise it checks the permission for that option, messages the sender and the target unless
 * silenced, and sets or resets the weather when the target is online.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.WeatherType;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class pweather implements Cmd {

    /**
     * Registers default texts under the keys that perform passes to CMILC.info; the bracketed
     * tokens are filled in there.
     */
    @Override
    public void getExtra(final ConfigReader cfg) {
	cfg.get("check", "{gcp}Personal weather: {gcs}[weather]");
	cfg.get("gotreseted", "{gcs}[playerDisplayName] {gcp}weather has been reset");
	cfg.get("setto", "{gcp}Personal weather set to {gcs}[weather] {gcp}for {gcs}[playerDisplayName]");
	cfg.get("gotset", "{gcp}Your personal weather set to {gcs}[weather]");
	cfg.get("reset", "{gcp}Weather reset");
    }

    @Override
    @CAnnotation(info = "Controls player weather", args = "[sun/rain/reset] (playerName) (-s)", priority = 235, explanation = {}, regVar = {
	    0, 1, 2, 3 }, others = true, alias = true, consoleVar = { 2, 3 }, tab = "playername%%sun%%rain%%reset")
    public Boolean perform(final CMI plugin, final CommandSender sender, final String[] args) {
	WeatherType weather = null;
	boolean silent = false;
	String targetName = null;
	boolean reseted = false;

	// Each argument is classified on its own, so later words overwrite earlier ones: "sun rain"
	// ends as DOWNFALL, and the last unrecognised word becomes the target name. "-s" has no effect
	// without the silent-command permission.
	for (String one : args) {
	    if (one.equalsIgnoreCase("-s")) {
		if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
		    silent = true;
	    } else if (one.equalsIgnoreCase("sun") || one.equalsIgnoreCase("clear")) {
		weather = WeatherType.CLEAR;
	    } else if (one.equalsIgnoreCase("rain") || one.equalsIgnoreCase("rainy")) {
		weather = WeatherType.DOWNFALL;
	    } else if (one.equalsIgnoreCase("reset")) {
		reseted = true;
	    } else {
		targetName = one;
	    }
	}
	// targetName stays null when no name was given, and perform stops with null if getTarget
	// yields no player.
	final Player target = plugin.getTarget(sender, targetName, this);
	if (target == null)
	    return null;

	// Query mode applies only with no weather word and no reset. getPlayerWeather returns null
	// when no personal weather is set, and that is reported with the shared "not set" text.
	if (weather == null && !reseted) {
	    weather = target.getPlayerWeather();
	    if (weather == null)
		CMILC.info(this, sender, "check", "[weather]", LC.info_notSet.getLocale());
	    else
		CMILC.info(this, sender, "check", "[weather]",
			weather.equals(WeatherType.CLEAR) ? CMILC.getIM("weather", "sunny") : CMILC.getIM("weather", "rainy"));

	    return true;
	}

	// Each action has its own permission suffix: "reset", "sun" or "rain". "sun reset" sets both
	// flags, so both the reset check and the sun check must pass.
	if (reseted && !PermissionsManager.CMIPerm.command_pweather_$1.hasPermission(sender, true, "reset"))
	    return null;

	if (weather != null && weather == WeatherType.CLEAR && !PermissionsManager.CMIPerm.command_pweather_$1.hasPermission(sender, true, "sun"))
	    return null;

	if (weather != null && weather == WeatherType.DOWNFALL && !PermissionsManager.CMIPerm.command_pweather_$1.hasPermission(sender, true, "rain"))
	    return null;

	Snd m = new Snd();
	m.setSender(sender);
	m.setTarget(target);

	// Reset wins over a weather word, so "rain reset" resets. Query mode has already returned, so
	// a null weather here always means reset was asked.
	if (reseted || weather == null) {
	    if (!silent) {
		CMILC.info(this, sender, "reset", m);
		// The name check keeps a player acting on themselves from getting the same message twice.
		if (!sender.getName().equalsIgnoreCase(target.getName()))
		    CMILC.info(this, target, "reset", m);
	    }
	    if (target.isOnline())
		target.resetPlayerWeather();
	} else {
	    if (!silent) {
		// The target always gets "gotset"; the sender gets "setto" only when acting on someone
		// else.
		CMILC.info(this, target, "gotset", "[weather]",
			weather.equals(WeatherType.CLEAR) ? CMILC.getIM("weather", "sunny") : CMILC.getIM("weather", "rainy"), m);

		if (!sender.getName().equalsIgnoreCase(target.getName()))
		    CMILC.info(this, sender, "setto", "[weather]",
			    weather.equals(WeatherType.CLEAR) ? CMILC.getIM("weather", "sunny") : CMILC.getIM("weather", "rainy"), m);
	    }
	    if (target.isOnline())
		target.setPlayerWeather(weather);
	}
	return true;
    }
}
