/*
 * Shows a user's total play time and first join date between two separator lines, for the sender
 * or for a named user.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.PlayTime.CMIPlayTimeFormat;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.utils.DateFormat;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.command.CommandSender;

public class playtime implements Cmd {

	@Override
	public void getExtra(ConfigReader c) {
		c.get("total", "{gcp}* Total play time: {gcs}[time]");
		c.get("joined", "{gcp}* Joined on: {gcs}[time]");

	}

	@Override
	@CAnnotation(priority = 110, info = "Shows player total play time", args = "(playername)", tab = { "playername" }, explanation = {}, regVar = { 0,
			1 }, consoleVar = 1, alias = true, others = true)
	public Boolean perform(CMI plugin, final CommandSender sender, String[] args) {

		String search = null;
		// Only the last argument is used as the name to search for.
		for (String one : args)
			search = one;
		CMIUser user = plugin.getUser(sender, search, this);
		if (user == null)
			return null;

		// The total time is read before the player check, but it is printed only if getPlayer()
		// returns a player.
		long TotalTime = user.getTotalPlayTime(true);

		if (user.getPlayer() == null)
			return false;

		LC.info_Spliter.sendMessage(sender, new Object[0]);
		CMILC.info(this, sender, "total", "[time]", CMIPlayTimeFormat.formatPlaytimePlaceholder(TotalTime));
		// getFirstPlayed gives milliseconds since the epoch, which MiliToDate turns into a date
		// string.
		CMILC.info(this, sender, "joined", "[time]", DateFormat.MiliToDate(user.getPlayer().getFirstPlayed()));
		LC.info_Spliter.sendMessage(sender, new Object[0]);
		return true;
	}

}
