/*
 * Handles the random-teleport command. perform reads an optional player, an optional world and a
 * silent flag. It checks that the world has a random-teleport configuration and that the user's
 * cooldown has passed. It then finds a location and teleports the user there. On 1.14 and newer,
 * the location search runs in an asynchronous task and the teleport is scheduled back on the main
 * thread one tick later. On older versions both steps run inline. The static map holds each user's
 * last attempt time across calls, and it is stamped even when no location is found.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.RandomTeleport;
import com.Quarilor.CMI.FileHandler.ConfigReader;
import com.Quarilor.CMI.Locale.LC;
import com.Quarilor.CMI.Modules.Logs.CMIDebug;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.tp.Teleportations;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.utils.Version;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class rt implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
        // Default message texts. perform fills placeholders such as [worlds] and [time] through
        // plugin.info.
        c.get("posible", "&ePossible worlds: &6[worlds]");
        c.get("tpLimit", "&eYou can't teleport so fast, please wait &6[time] &eand try again");
        c.get("IncorrectLocation", "&6Could not find correct teleport location, please wait &e[time] &6and try again.");
        c.get("teleported", "!actionbar!&6Whoosh!!!");
        c.get("waiting", "!actionbar!&6Looking for suitable location. Please wait");
    }

    @Override
    @CAnnotation(priority = 40, info = "&eTeleports to random location", args = "(playerName) (worldName) (-s)", tab = {"playername", "worlds"}, explanation = {}, regVar = {
        0, 1, 2}, consoleVar = {
            1, 2}, others = true)
    public Boolean perform(final CMI plugin, final CommandSender sender, String[] vars) {

	World world = null;
	String user = null;
	boolean silent = false;

	// Arguments may come in any order. "-s" counts only with the silent permission. The first
	// token that resolves to a world sets the world, and every other token overwrites user, so the
	// last one wins: "abc xyz -s" gives user xyz.
	for (String one : vars) {
	    switch (one.toLowerCase()) {
	    case "-s":
		if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender)) {
		    silent = true;
		}
		break;
	    default:
		if (world == null) {
		    world = plugin.getUtilManager().getWorld(one);
		    if (world != null) {
			continue;
		    }
		}
		user = one;
		continue;
	    }
	}

	// A null result means no usable target, and perform then returns null.
	final CMIUser u = plugin.getUser(sender, user, this);
	if (u == null) {
	    return null;
	}

	// Without a world argument, the target's current world is used.
	if (world == null) {
	    world = u.getLocation().getWorld();
	}

	CMIDebug.d("1");

	if (plugin.getConfigManager().getRandomTeleport(world) == null) {

	    StringBuilder sb = new StringBuilder();
	    for (Map.Entry<World, RandomTeleport> one : plugin.getConfigManager().getRandomTeleports().entrySet()) {
		if (!one.getValue().isEnabled()) {
		    continue;
		}
		// The separator goes in only once something is appended, so the list of enabled worlds has
		// no leading separator.
		if (!sb.toString().isEmpty()) {
		    sb.append(LC.info_ListSpliter.getLocale());
		}
		sb.append(one.getKey().getName());
	    }

	    plugin.info(this, sender, "posible", "[worlds]", sb);
	    return true;
	}

	int sec = plugin.getConfigManager().getRandomTeleportCooldown();

	Long co = map.get(u.getUniqueId());
	// Example with sec = 60 and a last attempt 20000 ms ago: co + 60000 is still later than now,
	// so the remaining 60000 - 20000 = 40000 ms is shown.
	if (co != null && !PermissionsManager.CMIPerm.randomteleport_cooldownbypass.hasPermission(sender, false) && co + (sec * 1000) > System.currentTimeMillis()) {
	    co = (sec * 1000) - (System.currentTimeMillis() - co);
	    plugin.info(this, sender, "tpLimit", "[time]", plugin.getTimeManager().to24hourShort(co));
	    return true;
	}

	CMIDebug.d(world.getName());

	if (Version.isCurrentEqualOrHigher(Version.v1_14_R1)) {
	    // The anonymous Runnables can only capture effectively final values, hence these copies.
	    final World worldCopy = world;
	    final boolean silentFinal = silent;
	    Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
		@Override
		public void run() {
		    Location loc = plugin.getTeleportations().getRandomLocation(worldCopy);
		    // The cooldown starts when the search ends, whether or not it succeeded.
		    map.put(u.getUniqueId(), System.currentTimeMillis());
		    if (loc == null) {
			plugin.info("rt", sender, "IncorrectLocation", "[time]", plugin.getTimeManager().to24hourShort((long) sec * 1000));
			return;
		    }
		    final Location fLLoc = loc;
		    // The teleport runs on the main thread one tick later. The command has already
		    // returned true by then.
		    Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {

			@Override
			public void run() {
			    if (plugin.getTeleportations().teleport(u.getPlayer(), fLLoc, Teleportations.TeleportType.randomTp)) {
				if (u.isOnline() && !silentFinal) {
				    plugin.info("rt", u, "teleported");
				}
			    }
			}
		    }, 1);
		}
	    });
	    return true;
	}

	// Older versions search and teleport synchronously within the command call.
	Location loc = plugin.getTeleportations().getRandomLocation(world);
	map.put(u.getUniqueId(), System.currentTimeMillis());

	if (loc == null) {
	    plugin.info("rt", (CommandSender) sender, "IncorrectLocation", "[time]", plugin.getTimeManager().to24hourShort((long) sec * 1000));

	    return null;
	}

	if (plugin.getTeleportations().teleport(u.getPlayer(), loc, Teleportations.TeleportType.randomTp)) {
	    if (u.isOnline()) {
		if (!silent)
		    plugin.info("rt", u, "teleported");
	    }
	}
	return true;

    }

    /**
     * Maps a user UUID to the epoch millis of the last attempt. It is concurrent because the
     * asynchronous task also writes to it.
     */
    public static ConcurrentHashMap<UUID, Long> map = new ConcurrentHashMap<UUID, Long>();

}
