/*
 * Random teleport command. It parses an optional player, world and -s flag, checks the world's
 * random teleport settings and a per-player cooldown, then hands the search to the manager, which
 * completes asynchronously. Cooldown timestamps live in a static map keyed by player UUID, then by
 * world name, or by a shared "_GLOBAL_" key when the world's own cooldown is below 1. getUsedAt
 * and addUsedAt apply the same rule so reads and writes hit the same key. A world without a random
 * teleport setup instead produces a list of the setups the player could use.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.RandomTeleport;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Time.CMITimeManager;

import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class rt implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
	cfg.get("possible", "{gcp}Possible worlds: {gcs}[worlds]");
	cfg.get("tpLimit", "{gcp}You can't teleport so fast, please wait {gcs}[time] {gcp}and try again");
	cfg.get("cantDo", "{gcp}You can't use random teleport from different world");
	cfg.get("IncorrectLocation", "{gcs}Could not find correct teleport location, please wait {gcp}[time] {gcs}and try again.");
	cfg.get("teleported", "!actionbar!{gcs}Whoosh!!!");
	cfg.get("ongoingSearch", "!actionbar!{gcn}[dots]Searching ({gcs}[current]{gcn}/{gcs}[max]{gcn})[dots]");
	cfg.get("waiting", "!actionbar!&6Looking for suitable location. Please wait");
    }

    @Override
    @CAnnotation(priority = 40, info = "Teleports to random location", args = "(playerName) (worldName) (-s)", tab = { "playername", "worlds", "-s" }, explanation = {}, regVar = {
	    0, 1, 2, 3, 4 }, consoleVar = { 1, 2, 3, 5 }, others = true, customAlias = "rtp")
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	String u = null;
	World world = null;
	boolean silent = false;

	// The first argument that resolves to a world becomes the world. Every other non-flag
	// argument, including a second world name, becomes the player name, and the last one wins:
	// "Steve world_nether" gives u=Steve and the nether world.
	for (String arg : args) {
	    switch (arg.toLowerCase()) {
	    case "-s":
		if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
		    silent = true;
		break;
	    default:
		if (world == null) {
		    World w = plugin.getUtilManager().getWorld(arg);
		    if (w != null) {
			world = w;
			break;
		    }
		}
		u = arg;
	    }
	}

	CMIUser user = plugin.getUser(sender, u, this);

	if (user == null || !user.isOnline())
	    return null;

	// With no world given, the target player's current world is used.
	if (world == null)
	    world = user.getLocation().getWorld();

	RandomTeleport rnd = plugin.getRandomTeleportationManager().getRandomTeleport(world);
	if (rnd != null) {
	    // The cross-world and permission checks apply only when the world has a setup. The
	    // permission is tested on the target player with the lowercased world name.
	    if (!rnd.isAllowFromAnotherWorld() && !user.getWorld().equals(world)) {
		if (!silent)
		    CMILC.info(this, sender, "cantDo");
		return null;
	    }

	    if (rnd.isRequireWorldPermission() && !PermissionsManager.CMIPerm.randomteleport_$1.hasPermission(user.getPlayer(), false, new String[] { world.getName().toLowerCase() })) {
		if (!silent)
		    CMILC.info_noWorldAccess.sendMessage(sender);
		return null;
	    }
	}

	// Lists enabled setups whose centre world is loaded and that pass the same two checks; if none
	// qualify, nothing at all is sent.
	if (plugin.getRandomTeleportationManager().getRandomTeleport(world) == null) {
	    StringBuilder sb = new StringBuilder();
	    for (Map.Entry<String, RandomTeleport> entry : plugin.getRandomTeleportationManager().getRandomTeleports().entrySet()) {
		if (!entry.getValue().isEnabled())
		    continue;

		if (entry.getValue().getCenter().getWorld() == null)
		    continue;

		if ((entry.getValue().isAllowFromAnotherWorld() || user.getWorld().equals(entry.getValue().getCenter().getWorld()))
			&& (!entry.getValue().isRequireWorldPermission() || PermissionsManager.CMIPerm.randomteleport_$1.hasPermission(user.getPlayer(), false, new String[] { entry.getValue().getCenter().getWorld().getName().toLowerCase() }))) {
		    if (!sb.toString().isEmpty())
			sb.append(LC.info_ListSpliter.getLocale());
		    sb.append(entry.getKey());
		}
	    }
	    if (!sb.toString().isEmpty())
		CMILC.info(this, sender, "possible", "[worlds]", sb);
	    return null;
	}

	// cd is in seconds. For cd=60 used 45 s ago, the wait shown is 60000-45000+1000 = 16000 ms;
	// the extra second rounds the displayed time up. The bypass permission is checked on the
	// sender, not the target.
	int cd = rnd == null ? plugin.getRandomTeleportationManager().getRandomTeleportCooldown() : rnd.getCooldownWithDefault();

	Long usedAt = getUsedAt(user.getUniqueId(), world.getName());
	if (usedAt != null && !PermissionsManager.CMIPerm.randomteleport_cooldownbypass.hasPermission(sender, false) && usedAt + cd * 1000 > System.currentTimeMillis()) {
	    CMILC.info(this, sender, "tpLimit", "[time]", CMITimeManager.to24hourShort(cd * 1000 - (System.currentTimeMillis() - usedAt) + 1000));
	    return null;
	}

	// silent is reassigned above, so it is copied to a local the lambda can capture.
	boolean task = silent;

	String worldName = world.getName();

	// The timestamp is stored whether or not a location was found, so a failed search also starts
	// the cooldown. The failure message ignores -s, and the success message needs the player still
	// online.
	plugin.getRandomTeleportationManager().randomTeleport(user.getPlayer(), world).thenAcceptAsync(e -> {
	    addUsedAt(user.getUniqueId(), worldName, System.currentTimeMillis());
	    if (!e)
		CMILC.info("rt", sender, "IncorrectLocation", "[time]", CMITimeManager.to24hourShort(cd * 1000L));
	    else {
		if (user.isOnline()) {
		    if (!task)
			CMILC.sendMessage(sender, plugin.getPlaceholderAPIManager().updatePlaceHolders(user.getPlayer(), CMILC.getIM(rt.class, "teleported")));
		}
	    }
	});

	return true;
    }

    /**
     * Player UUID mapped to world name or "_GLOBAL_", mapped to the epoch-millisecond time of the
     * last completed search.
     */
    private static ConcurrentHashMap<UUID, Map<String, Long>> map = new ConcurrentHashMap<>();

    /**
     * Returns null when the player has no entries or the world has no setup, which the caller
     * treats as no cooldown.
     */
    public static Long getUsedAt(UUID uniqueId, String world) {
	Map<String, Long> m = map.get(uniqueId);
	if (m == null)
	    return null;
	RandomTeleport rnd = CMI.getInstance().getRandomTeleportationManager().getRandomTeleport(world);
	if (rnd == null)
	    return null;

	// Worlds whose own cooldown is below 1 share the "_GLOBAL_" slot, so one use counts against
	// all such worlds.
	if (rnd.getCooldown() < 1)
	    return m.get("_GLOBAL_");

	return m.get(world);
    }

    public static void addUsedAt(UUID uuid, String world, long v) {
	RandomTeleport rnd = CMI.getInstance().getRandomTeleportationManager().getRandomTeleport(world);
	if (rnd == null)
	    return;

	// computeIfAbsent creates the per-player inner map on first use.
	if (rnd.getCooldown() < 1)
	    map.computeIfAbsent(uuid, k -> new ConcurrentHashMap<String, Long>()).put("_GLOBAL_", v);
	else
	    map.computeIfAbsent(uuid, k -> new ConcurrentHashMap<String, Long>()).put(world, v);
    }

}
