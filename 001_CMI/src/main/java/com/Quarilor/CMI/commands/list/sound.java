/*
 * Plays a sound to players or at a location, with arguments given in free order. The loop sorts
 * each argument into the sound name, a flag (-s, -r:, -l:, -p:, -v:), a location string, a player
 * name, or a world and coordinates. Afterwards a location is built, the receiver set is filled,
 * and the sound plays either to each receiver or at the location. The reply gives the position
 * when there is one location or a single receiver, and otherwise the receiver count.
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
import net.Quarilor.CMILib.Logs.CMIDebug;
import net.Quarilor.CMILib.Sounds.CMISound;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class sound implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("playing",
		"{gcp}Playing {gcs}[sound] {gcp}at [world] [x]:[y]:[z] \n{gcp}Pitch: {gcs}[pitch] {gcp}Volume: {gcs}[volume]");
	c.get("playingMultiple",
		"{gcp}Playing {gcs}[sound] {gcp}for {gcs}[amount] {gcp}players \n{gcp}Pitch: {gcs}[pitch] {gcp}Volume: {gcs}[volume]");
    }

    @Override
    @CAnnotation(priority = 48, info = "Play sound at target location", args = "[sound] (-p:[pitch]) (-v:[volume]) (playerName/-all/-l:playerName) (world;x;y;z) (-r:[radius]) (-s)", multiTab = "[sound] -p:,![currentLocation],[playername],-all,-r:,-l: -v:,![currentLocation],![playername],-all ![playername],![currentLocation],-all", explanation = {}, regVar = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }, consoleVar = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	CMISound sound = null;
	String playerName = null;
	Float pitch = null;
	Float volume = null;
	World w = null;
	Double x = null;
	Double y = null;
	Double z = null;
	Location l = null;
	Boolean silent = false;
	// A radius of 0 means no range search around the target.
	int radius = 0;

	for (String one : args) {

	    CMIDebug.c("check silent", "|" + one + "|", one.equalsIgnoreCase("-s"));

	    if (one.equalsIgnoreCase("-s")) {
		if (!PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
		    continue;
		silent = true;
		continue;
	    }

	    // Until a recognized sound is found, each argument is first tried as a sound name. A
	    // failed CMISound stays in sound and is replaced on the next attempt.
	    if (sound == null || sound.getSound() == null) {
		sound = new CMISound(one);
		if (sound.getSound() != null)
		    continue;
	    }

	    // A malformed -r: value does not fail the command; the argument falls through to the later
	    // checks.
	    if (one.startsWith("-r:")) {
		try {
		    radius = Integer.parseInt(one.substring(3));
		    continue;
		} catch (Exception e) {
		}
	    }

	    // -l: takes an online player's current location only on a case-insensitive exact name
	    // match. The argument is consumed even when nothing matches.
	    if (one.startsWith("-l:")) {
		try {
		    one = one.substring("-l:".length(), one.length());
		    Player tp = CMIUser.getOnlinePlayer(one);
		    if (tp != null && tp.getName().equalsIgnoreCase(one)) {
			l = tp.getLocation();
		    }
		    continue;
		} catch (Exception e) {
		}
	    }

	    // Only the first valid pitch and the first valid volume are kept.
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

	    // A full location string sets the world and all three coordinates at once, overriding
	    // pieces given earlier.
	    CMILocation findLocation = CMILocation.fromString(one);
	    if (findLocation != null && findLocation.isValid()) {
		w = findLocation.getWorld();
		x = findLocation.getX();
		y = findLocation.getY();
		z = findLocation.getZ();
	    } else if (playerName == null && CMIUser.getOnlinePlayer(sender, one) != null) {
		playerName = one;
	    } else {
		// Remaining words fill world, then x, y and z in that order, so "world 10 64 -5" gives
		// x=10, y=64, z=-5. A word matching none of these becomes the player name if none is set
		// yet.
		if (w == null) {
		    w = CMIWorld.getWorld(one);
		    if (w != null)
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

	CMIDebug.c(silent);

	if (sound == null || sound.getSound() == null)
	    return false;

	if (pitch != null)
	    sound.setPitch(pitch);

	if (volume != null)
	    sound.setVolume(volume);

	// A location built from world and coordinates replaces one taken from -l:.
	if (w != null && x != null && y != null && z != null) {
	    l = new Location(w, x, y, z);
	}

	// Coordinates without a world are rejected. The non-short-circuit | simply ors the three
	// checks.
	if (l == null && (x != null | y != null | z != null)) {
	    LC.info_NoWorld.sendMessage(sender);
	    return null;
	}

	Set<Player> receivers = new HashSet<>();
	if (l == null) {
	    // The condition reduces to a name being set that is not -all. A named target is resolved
	    // through getUser, and with a radius, players near that target are added.
	    if ((playerName == null || !playerName.equalsIgnoreCase("-all")) && playerName != null) {
		CMIUser user = plugin.getUser(sender, playerName, this);
		if (user != null && user.isOnline())
		    receivers.add(user.getPlayer());

		if (radius > 0 && !receivers.isEmpty())
		    receivers.addAll(plugin.getUtilManager().getPlayersFromRange(receivers.iterator().next().getLocation(), radius));
	    } else {
		// With no name, or with -all, every online player receives the sound, but only if the
		// sender has the others permission; otherwise receivers stays empty.
		if (PermissionsManager.CMIPerm.command_$1_others.hasPermission(sender, getClass().getSimpleName()))
		    for (Player one : Bukkit.getOnlinePlayers())
			receivers.add(one);
	    }
	}

	if (l == null) {
	    for (Player one : receivers)
		sound.play(one);
	} else {
	    // With a radius, nearby players hear the sound positioned at l. If that call throws, it
	    // falls back to playing at the player. Without a radius, the sound is played at l itself.
	    if (radius > 0) {
		receivers.addAll(plugin.getUtilManager().getPlayersFromRange(l, radius));
		for (Player one : receivers) {
		    try {
			sound.play(one, l);
		    } catch (Throwable e) {
			sound.play(one);
		    }
		}
	    } else
		sound.play(l);
	}

	if (!silent) {
	    // The single-target message takes world and block coordinates from l when set, otherwise
	    // from the one receiver.
	    if (receivers.size() == 1 || l != null)
		CMILC.info(this, sender, "playing", "[sound]", sound.getRawName().toLowerCase(), "[world]",
			(l != null ? l.getWorld().getName() : receivers.iterator().next().getWorld().getName()), "[x]", (l != null ? l.getBlockX() : receivers.iterator().next().getLocation().getBlockX()), "[y]",
			(l != null ? l.getBlockY() : receivers.iterator().next().getLocation().getBlockY()), "[z]", (l != null ? l.getBlockZ() : receivers.iterator().next().getLocation().getBlockZ()), "[pitch]",
			sound.getPitch(), "[volume]", sound.getVolume());
	    else
		CMILC.info(this, sender, "playingMultiple", "[sound]", sound.getRawName().toLowerCase(), "[amount]", receivers.size(), "[pitch]", sound.getPitch(), "[volume]", sound.getVolume());
	}

	return true;
    }

}
