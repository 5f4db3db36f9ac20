/*
 * Lifts the public chat mute by clearing the chat format manager's mute end time, then broadcasts
 * the change unless silenced.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.command.CommandSender;

public class unmutechat implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("unmuted", "{gcp}Unmuted public chat");
    }

    @CAnnotation(info = "Unmute public chat", args = "(-s)", tab = {}, regVar = {
	0, 1
    }, consoleVar = {
	0, 1
    }, others = false)
    @Override
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	boolean silent = false;

	for (String one : args) {
	    // An -s anywhere in the arguments silences output, provided the silent permission check
	    // passes.
	    if (one.equalsIgnoreCase("-s"))
		if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender, false))
		    silent = true;
	}

	// The end time is reset to null even when chat was not muted, and the broadcast below still
	// goes out.
	plugin.getChatFormatManager().setChatMutedUntil(null);

	if (!silent)
	    CMILC.broadcastMessage(CMILC.getIM(this, "unmuted"));

	return true;
    }

}
