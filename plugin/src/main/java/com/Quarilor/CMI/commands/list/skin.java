/*
 * Sets, resets or refreshes the skin shown for a player. perform first stops on server versions
 * below Version.v1_8_R1 and on BungeeCord networks, then sorts the arguments into a skin name, an
 * optional player name and a silent flag. The keywords off and update run branches that act at
 * once and return. Any other name is checked against a per-skin permission when the skin manager
 * requires one, then applied asynchronously. The user's stored skin is saved only after that apply
 * reports success.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.BungeeCord.CMIBungeeType;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.command.CommandSender;

public class skin implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("changed", "{gcp}Changed skin to {gcs}[skinOwner] {gcp}look");
	c.get("failed", "{gcp}Failed to apply skin");
	c.get("resetSteve", "{gcp}Removed skin");
	c.get("reset", "{gcp}Applied default skin");
	c.get("update", "{gcp}Updated skin");
    }

    @Override
    @CAnnotation(info = "Changes players skin", args = "[skinName/off/update] (playerName) (-s)", tab = {
	    "allPlayerName", "playername", "-s" }, explanation = {}, regVar = {
		    1, 2, 3 }, consoleVar = { 2, 3 }, others = true, modules = "skin")
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	if (Version.isCurrentLower(Version.v1_8_R1)) {
	    LC.info_versionNotSupported.sendMessage(sender);
	    return null;
	}

	if (plugin.getBungeeCordManager().isBungeeCord() && plugin.getBungeeCordManager().getNetworkType().equals(CMIBungeeType.BungeeCord)) {
	    LC.info_bungeeNoGo.sendMessage(sender);
	    return null;
	}

	String skin = null;
	String playerName = null;

	boolean silent = false;

	// The keywords off and update overwrite skin wherever they appear, the first other token
	// becomes the skin, and any later one becomes the player name, with the last one winning; for
	// example "off Alex" gives skin off and player Alex.
	for (String one : args) {
	    if (one.equalsIgnoreCase("off") || one.equalsIgnoreCase("update")) {
		skin = one;
	    } else if (one.equalsIgnoreCase("-s")) {
		// Without the silent permission the -s token is dropped rather than read as a skin or
		// player name.
		if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
		    silent = true;
	    } else if (skin == null)
		skin = one;
	    else
		playerName = one;
	}

	if (skin == null)
	    return false;

	final String skinName = skin;
	CMIUser user = plugin.getUser(sender, playerName, this);
	if (user == null)
	    return null;

	if (skinName.equalsIgnoreCase("off")) {

	    // The skin manager setting chooses between clearing the skin entirely (stored as null) and
	    // reapplying the skin of the player's own name.
	    if (plugin.getSkinManager().isSteveOnOff()) {
		if (user.isOnline())
		    plugin.getNMS().clearSkin(user.getPlayer());
		// The stored skin changes even when the user is offline, and addForDelayedSave below
		// persists it.
		user.setSkin(null);

		if (user.isOnline())
		    user.getPlayer().updateInventory();

		if (!silent)
		    CMILC.info(this, sender, "resetSteve");
	    } else {
		if (user.isOnline())
		    plugin.getSkinManager().applySkinAsync(user.getPlayer(), user.getName());
		user.setSkin(user.getName());
		if (!silent)
		    CMILC.info(this, sender, "reset");
	    }

	    user.addForDelayedSave();
	    return true;
	}

	if (skinName.equalsIgnoreCase("update")) {
	    String skinn = user.getSkin();

	    // The stored skin name, the UUID and the player name are all removed from the plugin's and
	    // the library's skin caches before the skin is applied again.
	    plugin.getSkinManager().removeSkinFromCache(skinn);
	    CMILib.getInstance().getSkinManager().removeSkinFromCache(user.getUniqueId());
	    CMILib.getInstance().getSkinManager().removeSkinFromCache(user.getName());

	    if (user.isOnline())
		plugin.getSkinManager().applySkinAsync(user.getPlayer(), user.getSkin());

	    if (!silent)
		CMILC.info(this, sender, "update");
	    return true;
	}

	if (plugin.getSkinManager().isRequireSpecificPerm() && !PermissionsManager.CMIPerm.command_skin_perm_$1.hasPermission(sender, true, skinName.toLowerCase())) {
	    return null;
	}

	// Lambdas can only capture effectively final locals, hence the final copies of skin and
	// silent.
	final boolean silentF = silent;

	// setSkin and the save run inside the completion callback, so a failed apply keeps the
	// previous stored skin; perform returns true before the result is known.
	CMI.getInstance().getSkinManager().applySkinAsync(user.getPlayer(), skinName).whenComplete((applied, ex) -> {
	    if (Boolean.TRUE.equals(applied)) {
		if (!silentF)
		    CMILC.info(this, sender, "changed", "[skinOwner]", skinName);
		user.setSkin(skinName);
		user.addForDelayedSave();
	    } else {
		if (!silentF)
		    CMILC.info(this, sender, "failed");
	    }
	});

	return true;
    }
}
