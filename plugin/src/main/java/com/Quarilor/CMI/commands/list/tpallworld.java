/*
 * Runs a world evacuation in two passes, moving every player whose position is in a named world to
 * one destination. Arguments pick the world, an optional location and the -a flag, and a "cancel"
 * argument stops the running pass. Online players in the world are teleported at once on the
 * calling thread. An async task then scans the world's playerdata .dat files and rewrites the
 * stored location of each matching player. The run's state lives in one teleportAll that the task,
 * cancel and finish share, guarded by this object's monitor.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.teleportAll;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.io.File;
import java.util.UUID;

import net.Quarilor.CMILib.Container.CMILocation;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;

public class tpallworld implements Cmd {
    @Override
    public void getExtra(ConfigReader c) {
        c.get("started", "{gcp}Teleportations started!");
        c.get("current", "{gcp}Currently teleported {gcs}[amount] {gcp}and {gcs}[files] {gcp}checked files");
        c.get("total", "{gcp}Teleported a total of {gcs}[amount] {gcp}out of the {gcs}[files] {gcp}users checked");
        c.get("WorldNotFound", "{gcp}World by given {gcs}[name] {gcp}name is not loaded. Make sure its correct one. We will use as it is.");
    }

    /**
     * Holds the most recent run so "cancel" can reach its task; perform swaps in each new run and
     * finish resets it.
     */
    public teleportAll tpInfo = new teleportAll();

    @CAnnotation(
	    info = "Teleports ALL players from specific world",
	    args = "[worldName] (worldName;x;y;z(;yaw;pitch)) (-a)",
	    tab = "worlds",
	    regVar = {1,2,3},
	    explanation = "-a variable will teleport everyone who are in no longer existing world to target location",
	    consoleVar = {2,3},
	    alias = true,
	    others = false
	    )
    @Override
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	boolean all = false;
	Location loc = null;
	teleportAll info = new teleportAll();

	for (String s : args) {
	    synchronized (this) {
		// Any argument equal to "cancel" stops the current scan when a task is set, even if other
		// arguments come first. The scan loop sees the null task and stops.
		if (s.equalsIgnoreCase("cancel") && tpInfo.getTask() != null) {
		    tpInfo.getTask().cancel(false);;
		    tpInfo.setTask(null);
		    return true;
		}
	    }
	    if (s.equalsIgnoreCase("-a")) {
		all = true;
	    } else if (info.getTargetWorld() == null) {
		World w = plugin.getUtilManager().getWorld(s);
		if (w != null)
		    info.setTargetWorld(w.getName());
		else {
		    // An unloaded or unknown name is warned about but still kept as typed, so saved
		    // players in that world can still be matched by name.
		    CMILC.info(this, sender, "WorldNotFound", "[name]", s);
		    info.setTargetWorld(s);
		}
	    } else if (loc == null) {
		loc = plugin.getPlayerManager().convertStringToLocation(s, true);
	    }
	}

	Location destination = null;

	if (loc != null) {
	    destination = loc.clone();
	} else {
	    if (sender instanceof Player) {
		destination = ((Player) sender).getLocation();
	    }
	}

	// From the console with no location argument there is no destination, so nothing is moved.
	if (destination == null) {
	    return false;
	}

	info.setDestination(destination);

	// A final copy of the flag, because the async lambda can capture only effectively final
	// locals.
	boolean all1 = all;

	CMILC.info(this, sender, "started");

	for (Player player : Bukkit.getOnlinePlayers()) {
	    if (player.getLocation().getWorld().getName().equalsIgnoreCase(info.getTargetWorld())) {
		player.teleport(info.getDestination(), PlayerTeleportEvent.TeleportCause.COMMAND);
		info.addTeleported();
	    }
	}

	synchronized (this) {
	// Publishing the run before its task starts lets a later "cancel" find it.
	tpInfo = info;
	info.setTask(CMIScheduler.runTaskAsynchronously(plugin, () -> {
	    File path = new File(info.getTargetFolder() + File.separator + "playerdata");
	    if (!path.isDirectory()) {
		net.Quarilor.CMILib.Locale.LC.info_NoWorld.sendMessage(sender);
		finish(info);
		return;
	    }
	    File[] files = path.listFiles();
	    if (files == null) {
		net.Quarilor.CMILib.Locale.LC.info_NoWorld.sendMessage(sender);
		finish(info);
		return;
	    }

	    int checkedFiles = 0;
	    int teleportedFiles = 0;
	    // Files moved since the last progress message
	    int sinceLastReport = 0;

	    for (File datFile : files) {
		if (!datFile.getName().endsWith(".dat")) {
		    continue;
		}

		// Rechecked for each file so a cancel takes effect between files rather than only at the
		// end.
		synchronized (this) {
		    if (info.getTask() == null) {
			break;
		    }
		}

		String world = plugin.getNMS().getWorldName(datFile);
		checkedFiles++;

		if (world == null) {
		    // When the data file holds no world name, the world falls back to the user's saved
		    // logout location.
		    world = getFromUser(datFile);
		}

		// With -a, a file whose world can't be found is moved too, as is any file in the target
		// world. Without it, the world must be known, non-empty and equal to the target, ignoring
		// case.
		if (all1 ? world == null || info.getTargetWorld().equalsIgnoreCase(world) : world != null && !world.isEmpty() && info.getTargetWorld().equalsIgnoreCase(world)) {

		    teleportedFiles++;

		    // Progress is reported once per 100 moved files, before the 101st, 201st and so on.
		    // Here [files] gets the checked-file count.
		    if (sinceLastReport >= 100) {
			sinceLastReport = 0;
			CMILC.info(tpallworld.class.getSimpleName(), sender, "current", "[amount]", info.getTeleportedCount(), "[files]", checkedFiles);
		    }
		    sinceLastReport++;
		    plugin.getNMS().setMiscLocation(datFile, info.getDestination());
		    info.addTeleported();
		}
	    }
	    CMILC.info(tpallworld.class.getSimpleName(), sender, "total", "[amount]", info.getTeleportedCount(), "[files]", checkedFiles);
	    finish(info);
	}));
	}
	return true;
    }

    /**
     * Resets the shared run only if it is still this one, so a run that finishes late can't clear
     * a newer run started meanwhile.
     */
    private synchronized void finish(teleportAll info) {
	if (tpInfo == info)
	    tpInfo = new teleportAll();
    }

    /**
     * Parses the file name up to its first dot as a UUID, so "<uuid>.dat" finds that user. A name
     * such as "abc.dat" throws when parsed, and any failure yields null.
     */
    private static String getFromUser(File f) {
	try {
	    CMIUser user = CMIUser.getUser(UUID.fromString(f.getName().split("\\.")[0]));
	    if (user == null)
		return null;
	    CMILocation loc = user.getCMILogOutLocation();
	    return loc == null ? null : loc.getWorldName();
	} catch (Throwable ex) {
	}
	return null;
    }
}
