/*
 * Clears both the normal and the shadow mute of a named player. An optional -s flag suppresses
 * every message when the sender has the silent permission.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.command.CommandSender;

public class unmute implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("notMuted", "{gcp}Player is not muted");
	c.get("unmuted", "{gcp}Player can talk now");
	c.get("unmutedTarget", "{gcp}You can talk now");
    }

    @CAnnotation(info = "Unmute player", args = "[playerName] (-s)", tab = "mutedplayername", explanation = {}, regVar = {
	1, 2
    }, consoleVar = {
	1, 2
    }, others = false)

    @Override
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	String targetName = null;
	boolean silent = false;

	for (String one : args) {
	    switch (one.toLowerCase()) {
	    case "-s":
		if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
		    silent = true;
		break;
	    default:
		if (targetName == null)
		    targetName = one;
		break;
	    }
	}

	CMIUser user = plugin.getUser(sender, targetName, this, true, false);

	if (user == null)
	    return null;

	// A player counts as not muted only when neither mute is set, and this path returns true
	// rather than null.
	if (!user.isMuted() && !user.isShadowMuted()) {
	    if (!silent)
		CMILC.info(this, sender, "notMuted");
	    return true;
	}

	if (!silent)
	    CMILC.info(this, sender, "unmuted");

	// Messages go out before the mute times are reset, so isShadowMuted still reflects the old
	// state. A shadow-muted player is not told.
	if (!silent && user.isOnline() && !user.isShadowMuted())
	    CMILC.info(this, user, "unmutedTarget");

	// Both expiry times are zeroed, whichever mute was active.
	user.setMutedUntil(0L);
	user.setShadowMutedUntil(0L);

	return true;
    }
}
