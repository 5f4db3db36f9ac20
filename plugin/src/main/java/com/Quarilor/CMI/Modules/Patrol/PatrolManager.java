package com.Quarilor.CMI.Modules.Patrol;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Picks the players staff patrol in turn. Players who may patrol themselves are staff and are not
 * patrolled.
 */
public class PatrolManager {

    private final CMI plugin;

    public PatrolManager(CMI plugin) {
	this.plugin = plugin;
    }

    /**
     * The online player patrolled longest ago (never patrolled first); null when there is none.
     */
    public CMIUser getNextUser() {
	CMIUser next = null;
	for (Player one : Bukkit.getOnlinePlayers()) {
	    if (one.hasPermission("cmi.command.patrol"))
		continue;
	    CMIUser user = plugin.getPlayerManager().getUser(one);
	    if (user == null)
		continue;
	    if (next == null || user.getLastPatrol() < next.getLastPatrol())
		next = user;
	}
	return next;
    }
}
