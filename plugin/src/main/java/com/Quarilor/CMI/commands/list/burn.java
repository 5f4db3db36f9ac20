/*
 * Sets a target player on fire for a parsed duration and reports it to the sender and, unless
 * silent, to the target. The arguments are scanned once. "-s" (with permission) sets silent mode,
 * and a token that parses as a time range sets the duration in seconds. Any other token becomes
 * the player name, with the last one winning.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Time.CMITimeManager;
import net.Quarilor.CMILib.Time.timeModifier;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class burn implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("feedback", "{gcp}You have put on fire {gcs}[playerDisplayName]{gcp} for {gcs}[time].");
	c.get("targetfeedback", "{gcp}You have been put on fire by {gcs}[senderDisplayName]{gcp} for {gcs}[time]&e.");
    }

    @CAnnotation(info = "Burn a player", regVar = { 0, 1, 2, 3 }, consoleVar = { 1, 2, 3 }, others = true, args = "(playerName) (time) (-s)", tab = "playername")
    @Override
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	boolean silent = false;
	String playerName = null;
	Long timeLeft = null;
	for (String one : args) {
	    if (one.equalsIgnoreCase("-s") && PermissionsManager.CMIPerm.command_silent.hasPermission(sender)) {
		silent = true;
		continue;
	    }
	    try {
		timeLeft = timeModifier.getTimeRangeFromString(one);
		if (timeLeft != null)
		    continue;
	    } catch (Exception e) {
	    }
	    playerName = one;
	}

	// Without a time the default is 3000 ms (60 ticks at 50 ms each); a parsed time in seconds
	// becomes milliseconds, e.g. 10 gives 10000 ms.
	long currentTime = (timeLeft == null ? 60 * 50 : timeLeft * 1000);
	// Cap of 2592000000 ms, which is thirty days.
	long maxTime = 2592000000L;
	if (currentTime > maxTime)
	    currentTime = maxTime;

	Player target = plugin.getTarget(sender, playerName, this);
	if (target == null)
	    return null;

	// Ticks are milliseconds divided by 50, e.g. 10000 ms gives 200 ticks; the cap keeps the
	// result within int range (51840000).
	target.setFireTicks((int) (currentTime / 50));
	plugin.save(target);

	Snd send = new Snd().setSender(sender).setTarget(target);

	CMILC.info(this, sender, "feedback", send, "[time]", CMITimeManager.to24hourShort(currentTime));
	// The target is not messaged when burning themselves (names compared ignoring case); the
	// sender's feedback is sent even in silent mode.
	if (!target.getName().equalsIgnoreCase(sender.getName()) && !silent)
	    CMILC.info(this, target, "targetfeedback", send, "[time]", CMITimeManager.to24hourShort(currentTime));

	return true;
    }
}
