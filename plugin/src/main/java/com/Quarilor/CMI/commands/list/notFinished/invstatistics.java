/*
 * Fetches stored inventory ids for known users from the database in two rounds. Each round makes
 * one bulk getUserInvIds call over a map from user id to user, then one getInvId call per user.
 * The first round uses only the first user, and the second adds up to three users to the same map.
 * Every user put into the map has setInvId(0) called first.
 */
package com.Quarilor.CMI.commands.list.notFinished;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.bukkit.command.CommandSender;

public class invstatistics implements Cmd {

    @Override
    public void getExtra(ConfigReader config) {
    }

    @Override
    @CAnnotation(priority = 230, info = "&eShow saved inventories list", args = "(playerName)", tab = "playername", explanation = {}, regVar = {
	0,
	1
}, consoleVar = 666, alias = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	HashMap<Integer, CMIUser> ids = new HashMap<Integer, CMIUser>();
	int loops = 0;
	// Only the first user is taken here
	Iterator<? extends Map.Entry<?, CMIUser>> it = plugin.getPlayerManager().getAllUsers().entrySet().iterator();
	// This is an if, not a loop, so at most one user enters the first round.
	if (it.hasNext()) {
	    Map.Entry<?, CMIUser> one = it.next();
	    loops++;
	    ids.put(one.getValue().getId(), one.getValue());
	    // The cached inventory id is reset to 0 before the bulk fetch fills it again.
	    one.getValue().setInvId(0);
	}

	// All data fetch
	Long start = System.currentTimeMillis();
	plugin.getDbManager().getDB().getUserInvIds(ids);
	Long stop = System.currentTimeMillis();

	// Per-user lookups over the same map, one database call per entry.
	for (Map.Entry<Integer, CMIUser> one : ids.entrySet()) {
	    plugin.getDbManager().getDB().getInvId(one.getValue().getId());
	}

	// Reset so the next loop's limit counts from zero.
	loops = 0;

	for (Map.Entry<?, CMIUser> one : plugin.getPlayerManager().getAllUsers().entrySet()) {
	    loops++;
	    // loops is incremented before the check, so only iterations 1 to 3 add users. The first
	    // user is put again under the same id, which replaces its existing entry.
	    if (loops > 3)
		break;
	    ids.put(one.getValue().getId(), one.getValue());
	    one.getValue().setInvId(0);
	}

	// All data fetch
	start = System.currentTimeMillis();
	plugin.getDbManager().getDB().getUserInvIds(ids);
	stop = System.currentTimeMillis();

	// One data fetch
	for (Map.Entry<Integer, CMIUser> one : ids.entrySet()) {
	    plugin.getDbManager().getDB().getInvId(one.getValue().getId());
	}

	return true;
    }
}
