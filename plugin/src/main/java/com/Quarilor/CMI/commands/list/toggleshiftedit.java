/*
 * Flips the sender's shift sign-editing setting and reports the new state.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class toggleshiftedit implements Cmd {

    @Override
    public void getExtra(ConfigReader cFile) {
	cFile.get("feedbackDisabled", "&eDisabled shift sign editing");
	cFile.get("feedbackEnabled", "&eEnabled shift sign editing");
    }

    @Override
    @CAnnotation(priority = 40, info = "&eToggles sign shift editing", args = "", tab = {}, explanation = {}, regVar = 0, consoleVar = 666)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	// The sender is treated as a player, and its user record holds the setting.
	Player p = (Player) sender;
	CMIUser u = plugin.getPlayerManager().getUser(p);

	// Without a user record nothing is toggled and no message is sent.
	if (u == null)
	    return true;

	u.setShiftEditEnabled(!u.isShiftEditEnabled());

	Snd snd = new Snd().setSender(sender).setTarget(u);

	// The message key follows the state after the flip: a setting that was off is now on, so
	// feedbackEnabled is sent.
	plugin.info(this, sender, u.isShiftEditEnabled() ? "feedbackEnabled" : "feedbackDisabled", snd);
	return true;
    }
}
