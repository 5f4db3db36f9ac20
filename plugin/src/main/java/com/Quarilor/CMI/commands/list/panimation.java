/*
 * Plays or stops custom particle animations. Arguments are sorted into one stop or stopall action,
 * an animation string containing ":" or ";", and a player name, which a "target:" entry in the
 * string can override. A stop action ends before any animation is shown.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class panimation implements Cmd {

    @Override
    public void getExtra(ConfigReader l) {
    }

    private enum Action {
	stop, stopall;

	/**
	 * Matches case-insensitively, so "stopAll" from tab completion maps to stopall; an unknown
	 * word returns null.
	 */
	public static Action getByName(String name) {
	    for (Action one : values()) {
		if (one.name().equalsIgnoreCase(name))
		    return one;
	    }
	    return null;
	}
    }

    @Override
    @CAnnotation(others = true, regVar = { 1, 2 }, consoleVar = { 1, 2 }, priority = 115, tab = { "circle;effect:flying_glyph%%playername%%stopAll", "stop" }, explanation = "Information on usage can be found at https://wiki.example/extra/particles/", info = "Play custom particle animation", args = "(variable/playerName/stopAll) (stop)")
    public Boolean perform(CMI plugin, final CommandSender sender, final String[] args) {

	String playerName = null;
	String variable = null;
	Action action = null;

	for (String arg : args) {
	    // Only the first action word counts; a repeated one is treated as a player name.
	    if (action == null && (action = Action.getByName(arg)) != null)
		continue;
	    if (arg.contains(":") || arg.contains(";")) {
		variable = arg;
	    } else {
		playerName = arg;
	    }

	    // In "circle;target:Steve;effect:x" the name becomes "Steve"; if nothing follows
	    // "target:", the split throws, the exception is swallowed and the name is unchanged.
	    if (arg.contains("target:")) {
		try {
		    playerName = arg.split("target:")[1].split(";")[0];
		} catch (Exception e) {
		}
	    }
	}

	CMIUser user = plugin.getUser(sender, playerName, this, false, true);

	if (action != null) {
	    switch (action) {
	    case stop:
		// stop removes effects only for a resolved user; with none it still ends the command.
		if (user != null)
		    plugin.getParticleManager().removePlayerEffects(user.getUniqueId());
		return true;
	    case stopall:
		plugin.getParticleManager().removeAllPlayerEffects();
		return true;
	    default:
		break;
	    }
	}

	// player stays null when no user was resolved, and show receives that null.
	Player player = user == null ? null : user.getPlayer(false);

	plugin.getParticleManager().show(variable, player);

	return true;
    }
}
