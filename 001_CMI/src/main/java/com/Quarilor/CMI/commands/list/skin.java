/*
 * Changes, resets or refreshes a player's skin through the plugin's skin manager. The command
 * refuses to run below Version.v1_8_R1 or on a BungeeCord network type. After the arguments are
 * parsed, "off" and "update" are handled directly and return. A named skin is applied
 * asynchronously, and the stored skin and the reply are set only when the returned future
 * completes with true.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.BungeeCord.CMIBungeeType;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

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
    @CAnnotation(info = "Changes players skin", args = "[skinName/off/update] (playerName) (-s)", tab = { "allPlayerName", "playername", "-s" }, explanation = {}, regVar = { 1, 2, 3 }, consoleVar = { 2, 3 }, others = true, modules = "skin")
    public Boolean perform(CMI plugin, final CommandSender sender, String[] args) {

	if (Version.isCurrentLower(Version.v1_8_R1)) {
	    LC.info_versionNotSupported.sendMessage(sender);
	    return null;
	}

	if (plugin.getBungeeCordManager().isBungeeCord() && plugin.getBungeeCordManager().getNetworkType().equals(CMIBungeeType.BungeeCord)) {
	    LC.info_bungeeNoGo.sendMessage(sender);
	    return null;
	}

	String skin = null;
	String playername = null;
	boolean s = false;
	// The words "off" or "update" anywhere overwrite skin. Otherwise the first other word is the
	// skin and any later word is the player name, so "Notch Alex" gives skin Notch for Alex. -s
	// takes effect only when the sender has the silent permission, and the word is skipped either
	// way.
	for (String one : args) {
	    if (one.equalsIgnoreCase("off") || one.equalsIgnoreCase("update"))
		skin = one;
	    else if (one.equalsIgnoreCase("-s")) {
		if (!PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
		    continue;
		s = true;
	    } else if (skin == null)
		skin = one;
	    else
		playername = one;
	}

	// A skin word is required; the player name may be absent.
	if (skin == null)
	    return false;

	CMIUser user = plugin.getUser(sender, playername, this);
	if (user == null)
	    return null;

	if (skin.equalsIgnoreCase("off")) {

	    // isSteveOnOff chooses between clearing the skin completely and reapplying the user's own
	    // name as the skin.
	    if (plugin.getSkinManager().isSteveOnOff()) {
		if (user.isOnline())
		    plugin.getNMS().clearSkin(user.getPlayer());
		user.setSkin(null);
		if (user.isOnline())
		    user.getPlayer().updateInventory();
		if (!s)
		    CMILC.info(this, sender, "resetSteve");
	    } else {
		if (user.isOnline())
		    plugin.getSkinManager().applySkinAsync(user.getPlayer(), user.getName());
		user.setSkin(user.getName());
		if (!s)
		    CMILC.info(this, sender, "reset");
	    }

	    // Only the off path queues a delayed save here.
	    user.addForDelayedSave();
	    return true;
	}

	if (skin.equalsIgnoreCase("update")) {
	    String cSkin = user.getSkin();
	    // The cache entry for the current skin is dropped before that same skin is applied again;
	    // the stored skin name is not changed.
	    plugin.getSkinManager().removeSkinFromCache(cSkin);
	    if (user.isOnline())
		plugin.getSkinManager().applySkinAsync(user.getPlayer(), user.getSkin());
	    if (!s)
		CMILC.info(this, sender, "update");
	    return true;
	}

	// When specific permissions are required, the lowercase skin name fills the permission node,
	// and a sender without it gets null.
	if (plugin.getSkinManager().isRequireSpecificPerm() && !PermissionsManager.CMIPerm.command_skin_perm_$1.hasPermission(sender, true, new String[] { skin.toLowerCase() })) {
	    return null;
	}

	// These copies exist because the lambda may capture only effectively final locals, and skin
	// and s are reassigned above.
	boolean silent = s;
	final String skinName = skin;
	// The callback runs when the future completes. A null or false result, or an error that leaves
	// result null, reports failure. The command itself returns true before the skin is applied.
	CMI.getInstance().getSkinManager().applySkinAsync(user.getPlayer(), skinName).whenComplete((result, error) -> {
	    if (result != null && result) {
		if (!silent)
		    CMILC.info(this, sender, "changed", "[skinOwner]", skinName);
		user.setSkin(skinName);
		return;
	    }
	    if (!silent)
		CMILC.info(this, sender, "failed");
	});

	return true;
    }
}
