/*
 * Shows a player's level, exp within the level, total exp and exp still missing, then a text
 * progress bar for the current level. The target comes from the last argument through
 * plugin.getUser, and a null user ends the command.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Messages.CMIMessages;

import org.bukkit.command.CommandSender;

public class checkexp implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
        c.get("current", "{gcp}Level: {gcs}[currentLevel] {gcp}Exp: {gcs}[levelExp] {gcp}Total exp: {gcs}[exp]");
        c.get("need", "{gcp}Need exp until next level: {gcs}[missingExp]");
    }

    @Override
    @CAnnotation(info = "Check players exp", args = "(playerName)", tab = "playername", regVar = {
	0,
	1 }, consoleVar = 1, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	String playerName = null;
	// Only the last argument is kept; with no arguments playerName stays null and is passed to
	// getUser as is.
	for (String arg : args) {
	    playerName = arg;
	}
	CMIUser user = plugin.getUser(sender, playerName, this);
	if (user == null)
	    return null;

	Snd snd = new Snd().setSender(sender).setTarget(user);
	LC.info_PlayerSpliter.sendMessage(sender, snd);
	CMILC.info(this, sender, "current", "[currentLevel]", user.getLevel(), "[levelExp]", user.getExpForCurrentLevel(), "[exp]", user.getTotalExp());
	CMILC.info(this, sender, "need", "[missingExp]", user.getMissingExp());
	// The bar's total is exp in the level plus missing exp, the level's full size; 30 gained and
	// 12 missing draws 30 of 42.
	CMIMessages.sendMessage(sender, plugin.getUtilManager().createTextProbgressBar(200, user.getExpForCurrentLevel() + user.getMissingExp(), user.getExpForCurrentLevel()));

	return true;
    }

}
