/*
 * Removes a named warp, or, when no matching warp is given, lists the warps the sender may remove
 * as clickable lines. The arguments are scanned once: a -p:N token selects the list page, and any
 * other token becomes the warp name, the last one winning. A player may only remove a warp they
 * created unless they hold the removewarp bypass permission, while the console skips that check.
 * Clicking a listed line reruns this command with that warp's map key, which then takes the
 * removal path.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.Warps.CmiWarp;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class removewarp implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("remove", "{gcd}Click to remove");
	c.get("removed", "{gcp}Warp ({gcs}[warp]{gcp}) removed");
	c.get("notYours", "{gcd}This warp doesn't belong to you!");
    }

    @Override
    @CAnnotation(info = "Remove warp", args = "(warpName)", tab = "warps", regVar = {
	    0,
	    1 }, consoleVar = 1, customAlias = "delwarp", others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	String warpName = null;
	int page = 1;
	for (String pr : args) {
	    // A -p: token with a non-numeric suffix falls through and is taken as the warp name.
	    if (pr.startsWith("-p:")) {
		try {
		    page = Integer.parseInt(pr.substring("-p:".length()));
		    continue;
		} catch (Exception ignored) {
		}
	    }
	    warpName = pr;
	}

	CmiWarp warp = plugin.getWarpManager().getWarp(warpName);

	if (warp != null && sender instanceof Player) {
	    UUID uuid = sender instanceof Player ? ((Player) sender).getUniqueId() : plugin.getServerUUID();
	    if (!warp.getCreator().equals(uuid) && !PermissionsManager.CMIPerm.command_removewarp_bypass.hasPermission(sender, false)) {
		CMILC.info(this, sender, "notYours");
		return null;
	    }
	}

	// Reached when no name was given or the name matched no warp. Players with the bypass see
	// every warp, others see only warps whose creator is their UUID, and the console is matched by
	// the server UUID.
	if (warp == null) {
	    Map<String, CmiWarp> entries = new HashMap<String, CmiWarp>();
	    boolean isAdmin = false;
	    UUID uuid = sender instanceof Player ? ((Player) sender).getUniqueId() : plugin.getServerUUID();
	    if (sender instanceof Player && PermissionsManager.CMIPerm.command_removewarp_bypass.hasPermission(sender, false))
		isAdmin = true;

	    for (Map.Entry<String, CmiWarp> one : plugin.getWarpManager().getWarps().entrySet()) {
		if (isAdmin || one.getValue().getCreator().equals(uuid))
		    entries.put(one.getKey(), one.getValue());
	    }

	    if (!entries.isEmpty()) {

		// Shows ten lines per page. isContinue skips the entries before the requested page, and
		// isBreak stops after it.
		PageInfo pi = new PageInfo(10, entries.size(), page);

		for (Map.Entry<String, CmiWarp> one : entries.entrySet()) {
		    if (pi.isContinue())
			continue;
		    if (pi.isBreak())
			break;

		    RawMessage rm = new RawMessage();
		    try {
			rm.addText(CMILC.warp_list.getLocale("[pos]", pi.getPositionForOutput(), "[warpName]", one.getValue().getName(), "[worldName]", one.getValue().getLoc().getWorldName(), "[x]", one.getValue().getLoc().getBlockX(), "[y]",
				one.getValue().getLoc().getBlockY(), "[z]", one.getValue().getLoc().getBlockZ())).addHover(CMILC.getIM(this, "remove")).addCommand("cmi removewarp " + one.getKey());
		    } catch (Exception | Error e) {
		    }
		    rm.show(sender);
		}
		// The pagination buttons reuse the -p: prefix that the top of perform parses.
		pi.autoPagination(sender, CommandsHandler.getLabel() + " " + this.getClass().getSimpleName(), "-p:");
		return true;
	    } else {
		CMILC.info("warp", sender, "noWarps");
		return true;
	    }
	}

	plugin.getWarpManager().remove(warp);
	CMILC.info(this, sender, "removed", "[warp]", warp.getName());
	return true;
    }

}
