/*
 * Swaps all stored data between two players, named by name or UUID in the first two arguments,
 * each resolved through the player manager. If either lookup fails, the no-player message is sent
 * and the command stops before anything changes. Otherwise the manager performs the switch, and
 * its boolean result picks the failed or transferred message, with source and target filled into
 * the placeholders.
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

import org.bukkit.command.CommandSender;

public class switchplayerdata implements Cmd {
    @Override
    public void getExtra(ConfigReader c) {
        c.get("same", "{gcp}Provided target and source users are same already");
        c.get("transferred", "{gcs}[sourceName] {gcp}data got switched with {gcs}[Name]");
        c.get("failed", "{gcw}Failed to switch player data");
    }

    @Override
    @CAnnotation(info = "Switch all data from one player to another", args = "[sourcePlayerName/uuid] [targetPlayerName/uuid]", explanation = "Use UUID for more accurate transfers, especially when usernames matching each other", others = false, priority = 48, tab = {"playername"}, regVar = 2, consoleVar = 2)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	CMIUser user = plugin.getPlayerManager().getUser(args[0]);
	if (user == null) {
	    LC.info_NoPlayer.sendMessage(sender);
	    return null;
	}

	CMIUser target = plugin.getPlayerManager().getUser(args[1]);
	if (target == null) {
	    LC.info_NoPlayer.sendMessage(sender);
	    return null;
	}

	Snd send = new Snd();
	send.setSource(user).setTarget(target);

	// A false result means the switch did not complete; the success message names the source as
	// [sourceName] and the target as [Name].
	if (!plugin.getPlayerManager().switchPlayerData(user, target)) {
	    CMILC.info(this, sender, "failed");
	    return null;
	}

	CMILC.info(this, sender, "transferred", send);
	return true;
    }
}
