/*
 * Deletes stored players, either one player by UUID or, with the duplicates argument, in bulk
 * across every group the player manager reports as duplicated. A single removal runs at once and
 * reports its result. A bulk removal starts one shared repeating task that works through the
 * duplicate groups in batches of about fifty users per run, keeping one user per group. The task,
 * the group total and the processed count are instance fields shared between perform and that
 * task, so a second duplicates call while a sweep is running only refreshes the total. Both paths
 * end in remove, which purges files, soft-removes the user and deletes the database row.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Schedulers.CMITask;

import org.bukkit.command.CommandSender;

public class removeuser implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("removed", "{gcp}User ({gcs}[uuid]{gcp}) removed");
	c.get("removedDuplicate", "{gcs}[amount]{gcp}/{gcs}[max] {gcp}duplicates removed");
    }

    @Override
    @CAnnotation(priority = 115, info = "Removes user and its data", args = "[uuid/duplicates]", tab = "duplicates", explanation = {}, regVar = 666, consoleVar = 1, others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	// Any first argument other than duplicates is treated as a UUID. An unparsable one reports to
	// the console and returns null rather than false.
	if (!args[0].equalsIgnoreCase("duplicates")) {

	    UUID uuid = null;
	    try {
		uuid = UUID.fromString(args[0]);
	    } catch (Exception e) {
		plugin.consoleMessage("&cProvide valid UUID");
		return null;
	    }

	    if (uuid == null)
		return false;

	    // Notify is on here, so each failed purge step is explained to the sender. The removed
	    // message follows only when the database deletion succeeded.
	    if (remove(sender, plugin.getPlayerManager().getUser(uuid), true)) {
		CMILC.info(this, sender, "removed", "[uuid]", uuid);
	    }
	} else {
	    // total counts duplicate groups, not users. The task compares it with done, which grows by
	    // one for each fully handled group.
	    total = CMI.getInstance().getPlayerManager().getDuplicatedUsers().size();
	    tasker(sender);
	}

	return true;
    }

    private CMITask task = null;
    private Integer total = null;
    private Integer done = 0;

    /**
     * A non-null task means a sweep is already scheduled, so no second one is started. done is
     * reset only when a new sweep begins.
     */
    private void tasker(CommandSender sender) {
	if (task != null)
	    return;

	done = 0;

	// Runs with no delay and then every 20 ticks. Each run re-reads the live duplicate map, so
	// groups removed by earlier runs are not seen again.
	task = CMIScheduler.scheduleSyncRepeatingTask(CMI.getInstance(), () -> {
	    Iterator<Map.Entry<String, List<CMIUser>>> iterator = CMI.getInstance().getPlayerManager().getDuplicatedUsers().entrySet().iterator();
	    int i = 0;
	    // Handles only a limited amount of users per run, the rest is left for the next run
	    entries: while (iterator.hasNext()) {
		Map.Entry<String, List<CMIUser>> entry = iterator.next();
		// i counts the users visited in this run. Once it passes 50, the next group is left for
		// the following run.
		if (i > 50)
		    break;

		CMIUser oldestUserInThisGroup = null;
		Iterator<CMIUser> iterator2 = entry.getValue().iterator();
		while (iterator2.hasNext()) {
		    CMIUser current = iterator2.next();
		    i++;
		    if (oldestUserInThisGroup == null) {
			oldestUserInThisGroup = current;
			continue;
		    }

		    // If kept user logged off earlier than this one - remove kept one and switch to this one
		    if (oldestUserInThisGroup.getLastLogoffClean() < current.getLastLogoffClean()) {
			remove(sender, oldestUserInThisGroup, false);
			oldestUserInThisGroup = current;
		    } else
			// If not then just remove this one user
			remove(sender, current, false);

		    // Leaving in the middle of a group skips iterator.remove and done++. A group larger
		    // than the batch therefore stays in the map and is walked again on the next run.
		    if (i > 50 && iterator2.hasNext())
			break entries;
		}
		iterator.remove();
		done++;
	    }

	    // Once every counted group is handled, the task cancels itself and reports total/total.
	    // Otherwise it reports progress after each run, for example 3/10.
	    if (total != null && done >= total) {
		task.cancel();
		task = null;
		CMILC.info("removeuser", sender, "removedDuplicate", "[amount]", total, "[max]", total);
		return;
	    } else if (total != null)
		CMILC.info("removeuser", sender, "removedDuplicate", "[amount]", done, "[max]", total);

	    if (total == null) {
		task.cancel();
		task = null;
	    }
	}, 0L, 20L);
    }

    /**
     * Returns only whether the database row was removed. The file purges and the soft removal run
     * regardless, and notify decides whether failures are explained to the sender. A null user
     * returns false without touching anything.
     */
    private static boolean remove(CommandSender sender, CMIUser user, boolean notify) {
	if (user == null)
	    return false;

	boolean playerDataPurged = false;
	boolean playerStatsPurged = false;
	boolean advancementsPurged = false;
	boolean fileRemoved = false;

	CMI instance = CMI.getInstance();

	playerDataPurged = instance.getPurgeManager().purgePlayerDataFiles(user.getUniqueId(), false);
	if (!playerDataPurged && notify) {
	    if (instance.getPurgeManager().isPlayerDataEnabled())
		CMILC.sendMessage(sender,
			"Did not removed player data file. Most likely data file don't exist or world path is set incorrectly. Check config under purge section. Or simply ignore this message.");
	    else
		CMILC.sendMessage(sender, "Could not remove player data file. Check config file under purge section to enable PlayerData removal");
	}
	playerStatsPurged = instance.getPurgeManager().purgePlayerStatsFiles(user.getUniqueId(), false);
	if (!playerStatsPurged && notify) {
	    if (instance.getPurgeManager().isPlayerStatsEnabled())
		CMILC.sendMessage(sender,
			"Did not removed player stats file. Most likely data file don't exist or world path is set incorrectly. Check config under purge section. Or simply ignore this message.");
	    else
		CMILC.sendMessage(sender, "Could not remove player stats file. Check config file under purge section to enable PlayerStats removal");
	}

	advancementsPurged = instance.getPurgeManager().purgePlayerAdvancementsFiles(user.getUniqueId(), false);

	// The player manager's soft removal runs before the database delete, whichever way that delete
	// turns out.
	instance.getPlayerManager().softRemoveUser(user, false);

	fileRemoved = instance.getDbManager().getDB().removeUser(user.getId());
	if (!fileRemoved && notify) {
	    CMILC.sendMessage(sender, "Could not remove player from database. Most likely data entry don't exist");
	}

	return fileRemoved;
    }
}
