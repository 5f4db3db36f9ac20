/*
 * Optional link to dynmap, with a null field meaning dynmap is absent. The constructor and init()
 * look the plug-in up by name. processPlayer passes a user's vanish state to dynmap's player
 * visibility, and sentMessage posts a player's message to dynmap's web chat. Both return early
 * when dynmap is missing.
 */
package com.Quarilor.CMI.Modules.DynMap;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.dynmap.DynmapCommonAPI;

public class DynMapManager {
    private CMI plugin;
    private DynmapCommonAPI dynmap;

    public DynMapManager(CMI plugin) {
	this.plugin = plugin;
	Plugin Plug = this.plugin.getServer().getPluginManager().getPlugin("dynmap");
	if (Plug != null) {
	    // Unlike init(), this cast has no instanceof check.
	    dynmap = (DynmapCommonAPI) Plug;
	    plugin.consoleMessage("Found dynmap");
	}

    }

    /**
     * Looks dynmap up again, once every plug-in is enabled.
     */
    public void init() {
	Plugin Plug = this.plugin.getServer().getPluginManager().getPlugin("dynmap");
	dynmap = Plug instanceof DynmapCommonAPI ? (DynmapCommonAPI) Plug : null;
    }

    public boolean enabled() {
	if (dynmap != null)
	    return true;

	return false;
    }

    public void processPlayer(Player player) {
	processPlayer(plugin.getPlayerManager().getUser(player));
    }

    public void processPlayer(CMIUser user) {
	if (dynmap == null)
	    return;

	// A vanished user without the dynmap_hidden permission is skipped, so dynmap keeps whatever
	// visibility it had. Otherwise, for example, a vanished user with the permission is marked
	// invisible and a visible user is marked visible.
	if (user.isVanished() && !user.hasPermission(PermissionsManager.CMIPerm.dynmap_hidden)) {
	    return;
	}
	dynmap.assertPlayerInvisibility(user.getName(), user.isVanished(), "CMIVanish");
    }

    public void sentMessage(Player player, String message) {
	if (dynmap == null)
	    return;

	try {
	    // The player name is sent as both name arguments, and any exception from dynmap is
	    // silently ignored.
	    dynmap.postPlayerMessageToWeb(player.getName(), player.getName(), message);
	} catch (Exception e) {
	}

    }

}
