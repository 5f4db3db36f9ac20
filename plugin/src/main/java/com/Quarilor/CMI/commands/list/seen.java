/*
 * Tells the sender how long a player has been online or offline, with a clickable link to that
 * player's info. A player whom the sender cannot see is reported as offline, counted from the
 * moment they vanished when that is recorded.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;
import com.Quarilor.CMI.utils.TimeManager;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class seen implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("feedback", "{gcs}[playerDisplayName] {gcp}has been {gcp}[offon] {gcp}since {gcs}[time]{gcp}ago!");
    }

    @Override
    @CAnnotation(info = "Check when player was last seen", args = "[playerName/uuid]", tab = "playername", regVar = 1, consoleVar = 1, others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	CMIUser u = null;

	String name = null;
	if (args.length > 0) {
	    name = args[0];
	}

	// Resolves the player from a name or UUID; with no argument, name stays null. On failure the
	// method returns null.
	u = plugin.getUser(sender, name, this, false);
	if (u == null) {
	    return null;
	}

	name = u.getName();

	// Console senders and offline targets count as seeing the player; a player sender uses
	// Player.canSee.
	boolean seeVanished = !(sender instanceof Player) || !u.isOnline() ? true : ((Player) sender).canSee(u.getPlayer());

	boolean online = u.isOnline() && seeVanished;

	// Online players are timed from their last login, others from their last logoff.
	long time = online ? u.getLastLogin(true) : u.getLastLogoff(true);

	// If no login time is stored for an online player, Bukkit's last-played time is used instead.
	if (time == 0 && u.isOnline()) {
	    time = u.getPlayer().getLastPlayed();
	}

	// For a hidden vanished player, the time since vanishing is shown, so they appear to have gone
	// offline at that moment.
	if (!seeVanished && u.isVanished() && u.getVanish().getVanishedFrom() != 0L) {
	    time = u.getVanish().getVanishedFrom();
	}

	// Formats the elapsed milliseconds between now and the chosen time.
	String tm = TimeManager.to24hourAproximateShort(System.currentTimeMillis() - time, true);

	RawMessage rm = new RawMessage();
	Snd snd = new Snd().setSender(u).setTarget(u);
	// Clicking the message runs the info command for the same player.
	rm.addText(plugin.getLM().updateSnd(snd, CMILC.getIM(this, "feedback", "[time]", tm, "[offon]", CMILC.getOffOn(online))))
	    .addCommand(CommandsHandler.getLabel() + " " + info.class.getSimpleName() + " " + name);
	rm.show(sender);
	return true;
    }
}
