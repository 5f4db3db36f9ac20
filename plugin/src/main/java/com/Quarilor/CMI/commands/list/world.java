/*
 * Teleports a player to another loaded world, chosen by environment type, by 1-based position in
 * the server's world list, by world name, or by cycling to the next world when none is given. The
 * loop classifies every argument into these choices, a target player name and a silent flag, then
 * the if/else chain picks the destination. Per-world permission, nether coordinate scaling, height
 * clamping and a world border check run before the asynchronous teleport.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager.CMIPerm;
import com.Quarilor.CMI.Modules.Teleportations.CMITeleportType;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.Container.CMINumber;
import net.Quarilor.CMILib.Container.CMIWorld;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.World.Environment;
import org.bukkit.command.CommandSender;

public class world implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("here", "{gcp}Already here");
    }

    @Override
    @CAnnotation(
	info = "Teleports to different world",
	args = "(normal/nether/end/1/2/3...) (playerName) (-s)",
	tab = "normal%%nether%%end%%worlds",
	explanation = "Requires cmi.command.world.[worldName] in addition to base permission node",
	regVar = {
	    0,
	    1,
	    2,
	    3
	},
	consoleVar = {
	    1,
	    2,
	    3
	},
	others = true)
    public Boolean perform(final CMI cmi, CommandSender sender, String[] args) {

	Environment env = null;
	World world = null;
	Integer worldId = null;
	String user = null;

	boolean silent = false;

	// Arguments can come in any order, for example "nether Steve -s"; "-s" only counts when the
	// sender holds the silent permission.
	for (String one : args) {
	    switch (one.toLowerCase()) {
	    case "normal":
		env = Environment.NORMAL;
		break;
	    case "nether":
		env = Environment.NETHER;
		break;
	    case "end":
		env = Environment.THE_END;
		break;
	    case "-s":
		if (CMIPerm.command_silent.hasPermission(sender))
		    silent = true;
		break;
	    default:
		try {
		    // A number is read as a 1-based world position, so "2" becomes index 1, the second
		    // world in Bukkit's list.
		    worldId = Integer.parseInt(one);
		    worldId = worldId - 1;
		} catch (Exception e) {
		    World worldk = cmi.getUtilManager().getWorld(one);
		    // Only the first world name sets the destination; a second world name, or any token
		    // that is neither a number nor a world, becomes the target player name.
		    if (world == null && worldk != null) {
			world = worldk;
			env = world.getEnvironment();
		    } else {
			user = one;
		    }
		}
		break;
	    }
	}

	// The target is resolved from the sender or the player name; a null result ends the command
	// with null.
	CMIUser cu = cmi.getUser(sender, user, this);
	if (cu == null)
	    return null;

	// Example with three worlds where the player stands in the third: the loop stops at 2, the
	// increment gives 3, which exceeds 2 and wraps to 0. A world not in the list also counts up to
	// the size and wraps to 0.
	if (env == null && worldId == null) {
	    // Cycle to the next loaded world
	    World currentWorld = cu.getLocation().getWorld();

	    int nextWorldId = 0;
	    for (World xworldk : Bukkit.getWorlds()) {
		if (xworldk.equals(currentWorld))
		    break;
		nextWorldId++;
	    }

	    nextWorldId++;
	    if (nextWorldId > Bukkit.getWorlds().size() - 1)
		nextWorldId = 0;

	    world = Bukkit.getWorlds().get(nextWorldId);
	} else if (env == null && worldId != null) {
	    // "0" or a negative number becomes -1 or lower after the decrement and is raised to the
	    // first world; an index past the end returns false.
	    if (worldId < 0)
		worldId = 0;
	    if (worldId > Bukkit.getWorlds().size() - 1)
		return false;
	    world = Bukkit.getWorlds().get(worldId);
	} else if (env != null && worldId == null && world == null) {
	    World currentWorld = cu.getLocation().getWorld();
	    // The first world of the requested environment is kept unless it is the player's current
	    // world, in which case a later match replaces it, so another world of that type is
	    // preferred.
	    for (World xworldk : Bukkit.getWorlds()) {
		if (xworldk.getEnvironment().equals(env)) {
		    if (world == null || world == currentWorld)
			world = xworldk;
		}
	    }
	}

	// When both a type and a number are given, no branch picks a world and the command returns
	// false.
	if (world == null)
	    return false;

	if (world.equals(cu.getWorld())) {
	    if (!silent)
		CMILC.info(this, sender, "here");
	    return null;
	}

	// Access needs either the node for this world's lowercased name or the wildcard node.
	if (!CMIPerm.command_world_$1.hasPermission(sender, true, world.getName().toLowerCase())
	    && !CMIPerm.command_world_$1.hasPermission(sender, true, "*"))
	    return null;

	// xMultiplier scales height, zMultiplier scales horizontal coordinates when moving to or from the nether
	double xMultiplier = 1.0D;
	double zMultiplier = 1.0D;

	// Example: leaving the nether at block x=100, y=40 gives x=800 and y=80 before clamping.
	if (cu.getWorld().getEnvironment().equals(Environment.NETHER) && (world.getEnvironment().equals(Environment.NORMAL) || world.getEnvironment().equals(Environment.THE_END))) {
	    zMultiplier = 8.0D;
	    xMultiplier = 2.0D;
	} else if ((cu.getWorld().getEnvironment().equals(Environment.NORMAL) || cu.getWorld().getEnvironment().equals(Environment.THE_END)) && world.getEnvironment().equals(Environment.NETHER)) {
	    zMultiplier = 0.125D;
	    xMultiplier = 0.5D;
	}

	// Working on a clone leaves the player's live location untouched; a height at or below 0 is
	// lifted to 3 first.
	Location tloc = cu.getLocation().clone();
	tloc.setY(tloc.getY() <= 0 ? 3 : tloc.getY());
	// Example: y=64 going into the nether becomes 32, then is kept between the world's minimum
	// height plus 3 and its maximum.
	double y = CMINumber.clamp((tloc.getBlockY() * xMultiplier), CMIWorld.getMinHeight(world) + 3, CMIWorld.getMaxHeight(world));
	// Adding 0.5 centres the player on the block; block x=-10 into the nether gives -1.25 + 0.5 =
	// -0.75.
	Location finalLoc = new Location(world, tloc.getBlockX() * zMultiplier + 0.5D, y, tloc.getBlockZ() * zMultiplier + 0.5D);
	if (!CMIWorld.insideWorldBorder(finalLoc)) {
	    CMILC.info_outsideWorldBorder.sendMessage(sender);
	    return null;
	}

	// silent is reassigned in the loop, so the lambda needs this copy that never changes.
	boolean cbool = silent;

	// The teleport completes later; failures report their own feedback to the sender, and the
	// method has already returned true by then.
	cmi.getTeleportHandler().teleportPlayer(cu.getPlayer(), finalLoc, CMITeleportType.World).thenAccept(success -> {
	    if (!success.isSuccess()) {
		success.showFeedbackMessage(sender, cu.getPlayer());
		return;
	    }

	    if (!cbool)
		LC.info_teleported.sendMessage(cu.getPlayer());
	});

	return true;
    }
}
