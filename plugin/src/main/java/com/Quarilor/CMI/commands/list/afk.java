/*
 * Toggles afk mode for the sender or a named player: arguments are split into an optional -p:
 * target and free-text reason words, the user is resolved, and a reason is stored after the
 * toggle.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.events.CMIAfkEnterEvent;

import org.bukkit.command.CommandSender;

public class afk implements Cmd {

    @Override
    public void getExtra(ConfigReader config) {
	
    }

    @Override
    @CAnnotation(priority = 48, info = "&eToggle afk mode. Reason could be provided", 
		    args = "(-p:playerName) (reasson)"
		    , tab = "playername", explanation = {}, regVar = -666, consoleVar = 1)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	String pName = null;

	String reason = "";

	// Each -p: argument replaces pName, so the last one wins; other words join with single spaces,
	// e.g. "-p:Bob gone eating" gives Bob and "gone eating".
	for (String arg : args) {
	    if (arg.startsWith("-p:")) {
		pName = arg.substring("-p:".length());
		continue;
	    }
	    if (!reason.isEmpty())
		reason += " ";
	    reason += arg;
	}

	CMIUser user = plugin.getUser(sender, pName, this);
	if (user == null)
	    return false;

	user.setAfk(!user.isAfk(), CMIAfkEnterEvent.AfkType.manual);

	// With no reason words, this command does not call setAfkReason at all.
	if (!reason.isEmpty())
	    user.setAfkReason(reason);

	return true;
    }

}
