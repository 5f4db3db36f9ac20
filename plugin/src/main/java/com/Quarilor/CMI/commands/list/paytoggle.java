/*
 * Flips a user's flag for refusing payments from other players and reports the new state. The
 * target comes from plugin.getUser, given the sender and an optional player name.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import org.bukkit.command.CommandSender;

/*
 * 
 *  description: - toggles accepting payments from other players 
 */
public class paytoggle implements Cmd {

    @Override
    public void getExtra(ConfigReader config) {
	// In these defaults, feedbackEnabled is the message shown when the refuse-payments flag is on,
	// so it reads as no longer accepting.
	config.get("feedbackDisabled", "&eYou are now accepting payments from other players");
	config.get("feedbackEnabled", "&eYou no longer accepting payments from other players");
    }

    @Override
    @CAnnotation(priority = 115, info = "&eToggle payments from another player", args = "(playerName)", tab = "playername", explanation = {}, regVar = { 0, 1 }, consoleVar = 1)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	// With no argument, pname stays null and plugin.getUser decides the target.
	String pname = null;
	if (args.length > 0)
	    pname = args[0];

	CMIUser user = plugin.getUser(sender, pname, this);

	if (user == null) {
	    return true;
	}

	// The flag is read and written in one step, so false becomes true and true becomes false.
	user.setNoPayToggled(!user.isNoPayToggled());

	Snd feedback = new Snd().setSender(sender).setTarget(user);

	// The key is picked from the value after the flip: a flag that is now true sends
	// feedbackEnabled.
	plugin.info(this, sender, user.isNoPayToggled() ? "feedbackEnabled" : "feedbackDisabled", feedback);

	return true;
    }
}
