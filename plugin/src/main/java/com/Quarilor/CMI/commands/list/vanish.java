/*
 * Toggles or sets vanish for the sender or a named player, or lists all vanished players.
 * Arguments are read in any order: on/off set the state explicitly, list prints the vanished set
 * and stops, -s silences messages for permitted senders, and any other word names the target.
 * After the change the user is queued for a delayed save and a self or target message is sent.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.UUID;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.command.CommandSender;

public class vanish implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("vanished", "{gcp}You have vanished");
	c.get("unvanish", "{gcp}You became visible");

	c.get("targetVanished", "{gcs}[playerDisplayName] {gcp}have vanished");
	c.get("targetUnvanish", "{gcs}[playerDisplayName] {gcp}became visible");

	c.get("list", "{gcp}[place]. {gcs}[playerDisplayName] {gcp}({gcs}[offon]{gcp})");

	c.get("noVanished", "{gcp}There are no vanished players");

	c.get("noMsg", "{gcw}Cant send messages while vanished. Update this in vanishedit");
    }

    @Override
    @CAnnotation(info = "Vanish player", 
	    args = "(playerName/list) (on/off) (-s)", 
	    tab = { "playername%%list", "on%%off", "-s"}, 
	    explanation = {}, regVar = { 0, 1, 2, 3 }, consoleVar = { 1, 2, 3 }, customAlias="v", modules = "vanish", others = true)
    public Boolean perform(CMI plugin, final CommandSender sender, final String[] args) {
	String name = null;
	Boolean onoff = null;
	boolean silent = false;
	// When several unrecognised words are given, the last one becomes the target name.
	for (String s : args) {
	    if (s.equalsIgnoreCase("-s")) {
		if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
		    silent = true;
	    } else if (s.equalsIgnoreCase("on")) {
		onoff = true;
	    } else if (s.equalsIgnoreCase("off")) {
		onoff = false;
	    } else if (s.equalsIgnoreCase("list")) {
		if (!PermissionsManager.CMIPerm.seevanished.hasPermission(sender, true))
		    return null;
		
		if (plugin.getVanishManager().getAllVanished().isEmpty()) {
		    CMILC.info(this, sender, "noVanished");
		    return true;
		}

		int i = 0;
		for (UUID one : plugin.getVanishManager().getAllVanished()) {
		    // Places are numbered from 1 in the iteration order of the vanished set.
		    ++i;
		    CMIUser u = plugin.getPlayerManager().getUser(one);
		    CMILC.info(this, sender, "list", "[place]", i, "[offon]", u.isOnline(), u);
		}
		return true;
	    } else {
		name = s;
	    }
	}
	CMIUser u = plugin.getUser(sender, name, this);
	if (u == null)
	    return null;

	// With neither on nor off given, the current state is flipped.
	if (onoff == null) {
	    u.setVanished(!u.isVanished());
	} else
	    u.setVanished(onoff);

	u.addForDelayedSave();

	Snd vr = new Snd().setSender(u).setTarget(u);

	if (silent) {

	} else if (u.getName().equalsIgnoreCase(sender.getName())) {
	    if (u.isVanished())
		CMILC.info(this, sender, "vanished", vr);
	    else
		CMILC.info(this, sender, "unvanish", vr);
	} else {
	    if (u.isVanished())
		CMILC.info(this, sender, "targetVanished", vr);
	    else
		CMILC.info(this, sender, "targetUnvanish", vr);
	}
	return true;
    }
}
