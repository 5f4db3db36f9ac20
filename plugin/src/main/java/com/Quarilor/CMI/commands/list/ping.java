/*
 * Reports a player's network ping, or echoes free text back to the sender. A lone argument that
 * matches a known user selects that user. Any other input is joined into a message, and a
 * non-empty message always takes the echo path instead of a ping report.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.CustomText.CTextManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ping implements Cmd {

	@Override
	public void getExtra(ConfigReader c) {
		c.get("feedback", "{gcs}[playerName] {gcp}ping: {gcs}[ping]ms");
		c.get("selffeedback", "{gcp}Your ping is {gcs}[ping]ms");
	}

	@Override
	@CAnnotation(priority = 255, info = "Shows players ping", args = "(playerName/message)", tab = "playername", explanation = {}, regVar = -666, consoleVar = -100, alias = true, others = true)
	public Boolean perform(CMI plugin, final CommandSender sender, String[] args) {
		String playerName = null;
		String message = "";
		// Only a one-argument call can name a player; with more arguments, even a valid name is
		// folded into the message.
		for (String one : args) {
			if (message.isEmpty()) {
				CMIUser user = plugin.getPlayerManager().getUser(one);
				if (user != null && args.length == 1) {
					playerName = user.getName();
					break;
				}
			}

			if (!message.isEmpty())
				message += " ";
			message += one;
		}

		CMIUser user = plugin.getUser(sender, playerName, this, sender instanceof Player, true);
		if (user == null && sender instanceof Player)
			return null;

		// The ping is read from the live player, so an offline target stops here.
		if (user != null && !user.isOnline()) {
			LC.info_NotOnline.sendMessage(sender);
			return null;
		}

		Snd snd = new Snd().setSender(sender).setTarget(user);

		if (message.isEmpty() && user != null) {
			// Self or other is decided by an exact, case-sensitive name comparison.
			if (user.getName().equals(sender.getName())) {
				CMILC.info(this, sender, "selffeedback", "[ping]", plugin.getReflectionManager().getPing(user.getPlayer(false)),
						snd);
			} else {
				CMILC.info(this, sender, "feedback", "[ping]", plugin.getReflectionManager().getPing(user.getPlayer(false)),
						snd);
			}

		} else {
			// Percent signs are removed before the text is cleaned and its colour codes are
			// translated.
			sender.sendMessage(CMIChatColor.translate(CTextManager.clean(message.replace("%", ""))));
		}

		return true;
	}

}
