/*
 * Plays a sound to players or at a location. perform walks the arguments once and gives each token
 * to the first slot it fits: silent flag, sound, radius, -l: player position, pitch, volume, full
 * location string, online player name, world, then x, y and z, and finally the player name. It
 * then builds the location, gathers the players who should hear the sound, and plays it. It
 * reports either one position or a player count.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.HashSet;
import java.util.Set;

import net.Quarilor.CMILib.Container.CMILocation;
import net.Quarilor.CMILib.Container.CMIWorld;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Sounds.CMISound;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class sound implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("playing", "{gcp}Playing {gcs}[sound] {gcp}at [world] [x]:[y]:[z] \n{gcp}Pitch: {gcs}[pitch] {gcp}Volume: {gcs}[volume]");
	c.get("playingMultiple", "{gcp}Playing {gcs}[sound] {gcp}for {gcs}[amount] {gcp}players \n{gcp}Pitch: {gcs}[pitch] {gcp}Volume: {gcs}[volume]");
    }

    @Override
    @CAnnotation(priority = 48, info = "Play sound at target location", args = "[sound] (-p:[pitch]) (-v:[volume]) (playerName/-all/-l:playerName) (world;x;y;z) (-r:[radius]) (-s)", multiTab = "[sound] -p:,![currentLocation],[playername],-all,-r:,-l: -v:,![currentLocation],![playername],-all ![playername],![currentLocation],-all", explanation = {}, regVar = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }, consoleVar = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }, others = true)
    public Boolean perform(CMI plugin, final CommandSender sender, final String[] args) {
	CMISound fSound = null;
	String playerName = null;
	Float pitch = null;
	Float volume = null;
	World world = null;
	Double x = null;
	Double y = null;
	Double z = null;

	Location fLoc = null;

	Boolean silent = false;
	int radius = 0;

	for (String one : args) {
	    if (one.equalsIgnoreCase("-s")) {
		if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
		    silent = true;
		continue;
	    }

	    // Until some token resolves to a sound, every token is tried as a sound first; after that,
	    // this check is skipped.
	    if (fSound == null || fSound.getSound() == null) {
		fSound = new CMISound(one);
		if (fSound.getSound() != null)
		    continue;
	    }

	    // A malformed number throws before continue, so the token falls through to the later
	    // checks.
	    if (one.startsWith("-r:")) {
		try {
		    radius = Integer.parseInt(one.substring(3));
		    continue;
		} catch (Exception e) {
		}
	    }

	    // The named player's position is used only when an online player's name matches exactly,
	    // ignoring case; otherwise the token is consumed and nothing is set.
	    if (one.startsWith("-l:")) {
		try {
		    one = one.substring("-l:".length(), one.length());
		    Player tt = CMIUser.getOnlinePlayer(one);
		    if (tt != null && tt.getName().equalsIgnoreCase(one))
			fLoc = tt.getLocation();
		    continue;
		} catch (Exception e) {
		}
	    }

	    // Only the first valid -p: or -v: value is kept, and a repeated flag falls through to the
	    // later checks.
	    if (pitch == null && one.startsWith("-p:")) {
		try {
		    pitch = Float.parseFloat(one.substring(3));
		    continue;
		} catch (Exception e) {
		}
	    }
	    if (volume == null && one.startsWith("-v:")) {
		try {
		    volume = Float.parseFloat(one.substring(3));
		    continue;
		} catch (Exception e) {
		}
	    }

	    CMILocation loc = CMILocation.fromString(one);

	    // A full location string sets the world and all three coordinates, overwriting any values
	    // taken from single tokens earlier.
	    if (loc != null && loc.isValid()) {
		world = loc.getWorld();
		x = loc.getX();
		y = loc.getY();
		z = loc.getZ();
	    } else if (playerName == null && CMIUser.getOnlinePlayer(sender, one) != null) {
		playerName = one;
	    } else {
		// Loose tokens fill world, then x, y and z in order; for example "world 10 64 -5" gives
		// x=10, y=64, z=-5.
		if (world == null) {
		    world = CMIWorld.getWorld(one);
		    if (world != null)
			continue;
		}
		if (x == null) {
		    try {
			x = Double.parseDouble(one);
			continue;
		    } catch (Exception e) {
		    }
		}
		if (y == null) {
		    try {
			y = Double.parseDouble(one);
			continue;
		    } catch (Exception e) {
		    }
		}
		if (z == null) {
		    try {
			z = Double.parseDouble(one);
			continue;
		    } catch (Exception e) {
		    }
		}
		if (playerName == null)
		    playerName = one;
	    }
	}

	if (fSound == null || fSound.getSound() == null)
	    return false;

	if (pitch != null)
	    fSound.setPitch(pitch);

	if (volume != null)
	    fSound.setVolume(volume);

	// A location built from its parts replaces any position taken from -l:.
	if (world != null && x != null && y != null && z != null) {
	    fLoc = new Location(world, x, y, z);
	}

	// Coordinates without a resolved world cannot form a Location, so the NoWorld message is sent.
	if (fLoc == null && (x != null || y != null | z != null)) {
	    LC.info_NoWorld.sendMessage(sender);
	    return null;
	}

	Set<Player> players = new HashSet<>();

	if (fLoc == null) {
	    // With no player name or with "-all", every online player is added, but only when the
	    // sender has the others permission; otherwise the set stays empty.
	    if (playerName == null || playerName != null && playerName.equalsIgnoreCase("-all")) {
		if (PermissionsManager.CMIPerm.command_$1_others.hasPermission(sender, getClass().getSimpleName()))
		    for (Player one : Bukkit.getOnlinePlayers()) {
			players.add(one);
		    }
	    } else {
		CMIUser user = plugin.getUser(sender, playerName, this);
		if (user != null && user.isOnline())
		    players.add(user.getPlayer());

		// With a radius, players within range of the single named player are added to the set.
		if (radius > 0 && !players.isEmpty()) {
		    Player one = players.iterator().next();
		    players.addAll(plugin.getUtilManager().getPlayersFromRange(one.getLocation(), radius));
		}
	    }
	}

	if (fLoc == null) {
	    for (Player one : players) {
		fSound.play(one);
	    }
	} else {
	    // With a radius, each gathered player hears the sound at fLoc, falling back to playing it
	    // to the player if that throws; without a radius the sound plays once at fLoc.
	    if (radius > 0) {
		players.addAll(plugin.getUtilManager().getPlayersFromRange(fLoc, radius));
		for (Player one : players) {
		    try {
			fSound.play(one, fLoc);
		    } catch (Throwable e) {
			fSound.play(one);
		    }
		}
	    } else {
		fSound.play(fLoc);
	    }
	}

	if (!silent) {
	    // Position details are shown for a single player or a location, taken from fLoc or from
	    // the only player's position; an empty set with no location reports an amount of 0.
	    if (players.size() == 1 || fLoc != null)
		CMILC.info(this, sender, "playing", "[sound]", fSound.getRawName().toLowerCase(), "[world]", (fLoc != null) ? fLoc.getWorld().getName() : players.iterator().next().getLocation().getWorld().getName(), "[x]", (fLoc != null) ? fLoc.getBlockX() : players.iterator().next().getLocation().getBlockX(), "[y]", (fLoc != null) ? fLoc.getBlockY() : players.iterator().next().getLocation().getBlockY(), "[z]", (fLoc != null) ? fLoc.getBlockZ() : players.iterator().next().getLocation().getBlockZ(), "[pitch]", fSound.getPitch(), "[volume]", fSound.getVolume());
	    else
		CMILC.info(this, sender, "playingMultiple", "[sound]", fSound.getRawName().toLowerCase(), "[amount]", players.size(), "[pitch]", fSound.getPitch(), "[volume]", fSound.getVolume());
	}
	return true;
    }
}
