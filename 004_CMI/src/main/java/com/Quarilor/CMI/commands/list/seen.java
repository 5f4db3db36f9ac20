/*
 * Tells the sender how long ago a player logged in or out, as a line that runs the info command
 * for that player when clicked. Whether the player shows as online depends on the sender's view.
 * An online player the sending player cannot see is reported as offline, timed from their logoff
 * or, when vanished, from the moment they vanished.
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
        c.get("feedback", "&6[playerDisplayName] &ehas been &6[offon] &esince &6[time]&eago!");
    }

    @Override
    @CAnnotation(info = "&eCheck when player was last seen", args = "[playerName/uuid]", tab = "playername",

	regVar = 1, consoleVar = 1, others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	String targetName = null;

	if (args.length > 0) {
	    targetName = args[0];
	}

	CMIUser target = plugin.getUser(sender, targetName, this, false);

	if (target == null) {
	    return null;
	}

	String targetDisplayName = target.getName();

	// Console always counts as able to see, and offline targets are treated as visible.
	boolean canSee = !(sender instanceof Player) ? true : target.isOnline()
	    ? ((Player) sender).canSee(target.getPlayer())
	    : true;

	boolean isOnline = target.isOnline() && canSee ? true : false;

	// Online targets are timed from their last login, others from their last logoff.
	long lastTime = isOnline ? target.getLastLogin(true) : target.getLastLogoff(true);

	// A zero login record for an online player falls back to the server's last-played time.
	if (lastTime == 0 && target.isOnline()) {
	    lastTime = target.getPlayer().getLastPlayed();
	}

	if (!canSee && target.isVanished() && target.getVanish().getVanishedFrom() != 0)
	    lastTime = target.getVanish().getVanishedFrom();

	// Elapsed milliseconds; for example, a logoff 90000 ms ago passes 90000 to the short
	// formatter.
	long s = System.currentTimeMillis() - lastTime;

	String timebit = TimeManager.to24hourAproximateShort(s, true);

        RawMessage rm = new RawMessage();

        // Both sides are the looked-up user, so player placeholders in the feedback describe them
        // and not the sender.
        Snd snd = new Snd().setSender(target).setTarget(target);

        rm.addText(plugin.getLM().updateSnd(snd, CMILC.getIM(this, "feedback", "[time]", timebit, "[offon]",
	    plugin.getOffOn(isOnline)))).addCommand(
	    CommandsHandler.getLabel() + " " + info.class.getSimpleName() + " " +
		targetDisplayName);
	rm.show(sender);

        return true;
    }

}
