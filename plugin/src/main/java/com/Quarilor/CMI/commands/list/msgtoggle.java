/*
 * Toggles whether a player accepts private messages, either for the sender or for a named player,
 * then reports the new state using one of two configurable messages whose defaults are registered
 * in getExtra.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import org.bukkit.command.CommandSender;

public class msgtoggle implements Cmd {

    @Override
    public void getExtra(ConfigReader extra) {
	extra.get("feedbackOn", "&7Accepting private messages");
	extra.get("feedbackOff", "&7No longer accepting private messages");
    }

    @Override
    @CAnnotation(
    priority = 48,
    info = "&eToggle private messages", args = "(playerName)", tab = "playername", explanation = {}, consoleVar = 1, regVar = {0, 1})
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	String targetName = null;

	// Only the last argument survives this loop, so any extra arguments are ignored; with no
	// arguments, targetName stays null.
	for (String arg : args) {
	    targetName = arg;
	}

	CMIUser user = plugin.getUser(sender, targetName, this);
	if (user == null)
	    return null;

	user.setAcceptingPM(!user.isAcceptingPM());
	// The message is chosen after the flip, so it describes the new state.
	plugin.sendMessage(sender, user.isAcceptingPM() ? plugin.getIM(this, "feedbackOn") : plugin.getIM(this, "feedbackOff"));
	return true;
    }
}
