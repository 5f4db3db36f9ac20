/*
 * Parses the command's arguments into a chunk range, a target player or a stop request, then
 * builds a light-fix job for the chunks around the target and hands it to the light-fix manager.
 * Jobs are kept in the manager's LFInfo map under the target's UUID. A new job for the same player
 * cancels the earlier job's scheduled task before replacing it. "stop" and "stopall" end jobs by
 * clearing their running flag and cancelling their task. The command refuses to run on 1.14 and
 * newer, and on servers where the Spigot config cannot be read.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.LightFix.LightFixInfo;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.Region.CMIRegion;
import com.Quarilor.CMI.Modules.Region.WorldInfo;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.Map;
import java.util.UUID;

import net.Quarilor.CMILib.ActionBar.CMIActionBar;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class lfix implements Cmd {

    @Override
    public void getExtra(ConfigReader config) {
        // These defaults back the messages sent below; "startFixing" gets [amount] filled with the
        // region's total chunk count, and "Stopped" is read back through the path
        // command.lfix.info.Stopped.
        config.get("NoMore", "{gcp}Range can't be more than server view range. Changed to maximum allowed.");
        config.get("startFixing", "{gcp}Found {gcs}[amount] {gcp}chunks to fix. Starting!");
        config.get("InfoShow", "{gcp}TPS: {gcs}[tps] {gcp}Left {gcs}[left] {gcp}({gcs}[min]m:[sec]s{gcp}{gcp}) Speed: {gcs}[speed]");
        config.get("Finished", "{gcp}Light fixing has finished");
        config.get("Stopped", "{gcp}Stopped");
    }

    @Override
    @CAnnotation(info = "Fix light in chunks around you", args = "(range) (playerName) (stop/stopall)", tab = "halfViewRange", consoleVar = {
	1, 2 }, regVar = {
	    1, 2 })
    public Boolean perform(CMI plugin, final CommandSender sender, final String[] args) {

	if (Version.isCurrentEqualOrHigher(Version.v1_14_R1)) {
	    LC.info_versionNotSupported.sendMessage(sender);
	    return null;
	}

	LightFixInfo lfInfo = new LightFixInfo();

	// Range counts chunks around the player and defaults to 3. A null range, set by "g" or by a
	// number above 10000, is passed as is to getWorldInfoInRange.
	Integer range = 3;

	Player p = null;

	// Arguments are read left to right, so later ones win: "5 10" gives range 10. A player name
	// must come before "stop" for the stop to apply to that player. Any word that is neither a
	// number nor a keyword is treated as a player name.
	for (String one : args) {
	    try {
		range = Integer.parseInt(one);
	    } catch (NumberFormatException e) {
		if (one.equalsIgnoreCase("g")) {
		    range = null;
		} else if (one.equalsIgnoreCase("stop")) {
		    // Jobs are stored under their target's UUID: a player named before "stop", else the
		    // sender. Console has no UUID of its own, so it names the player.
		    LightFixInfo current = plugin.getLightFixManager().LFInfo.get(p != null ? p.getUniqueId() : sender instanceof Player ? ((Player) sender).getUniqueId() : plugin.getPlayerManager().getFakeUserUUID());
		    if (current != null) {
			current.setRunning(false);
			if (current.getScheduleTask() != null)
			    current.getScheduleTask().cancel();
			if (current.getPlayer().isOnline()) {
			    current.getPlayer().sendMessage(plugin.getLM().getMessage("command.lfix.info.Stopped"));
			}
		    }
		    return true;
		} else if (one.equalsIgnoreCase("stopall")) {
		    // Each entry is only marked not running and has its task cancelled; the loop does not
		    // remove entries from the map.
		    for (Map.Entry<UUID, LightFixInfo> entry : plugin.getLightFixManager().LFInfo.entrySet()) {
			LightFixInfo current = entry.getValue();
			current.setRunning(false);
			if (current.getScheduleTask() != null)
			    current.getScheduleTask().cancel();
			CMILC.info("lfix", current.getPlayer(), "Stopped");
		    }
		    return true;
		} else
		    p = CMIUser.getOnlinePlayer(one);
	    }
	}

	try {
	    // The call is used only as a probe: if it throws, the server is taken to be one without
	    // the Spigot API.
	    Bukkit.spigot().getConfig();
	} catch (Exception e) {
	    sender.sendMessage(CMIChatColor.RED + "Works only with spigot servers");
	    return false;
	}

	// With no player named, the sender is the target. Console must name a player, or it gets the
	// NoPlayer message.
	if (p == null && sender instanceof Player)
	    p = (Player) sender;
	if (p == null) {
	    LC.info_NoPlayer.sendMessage(sender);
	    return null;
	}
	Chunk chunk = p.getLocation().getChunk();

	// Without the admin permission a null range, or a range of 15 with view distance 10, becomes
	// 10.
	if (!PermissionsManager.CMIPerm.command_lfix_admin.hasPermission(sender))
	    if (range == null || range > Bukkit.getViewDistance()) {
		CMILC.info(this, sender, "NoMore");
		range = Bukkit.getViewDistance();
	    }

	// After the clamp above, only senders with the admin permission can get here with a range
	// above 10000, which then acts like "g".
	if (range != null && range > 10000) {
	    range = null;
	}

	WorldInfo i = plugin.getRegionManager().getWorldInfoInRange(p.getWorld(), new CMIRegion(chunk), range);

	// A null WorldInfo is reported as chunks still loading, and no job is registered.
	if (i == null) {
	    CMILC.info_ChunksLoading.sendMessage(sender);
	    return true;
	}

	lfInfo.setRI(i);

	CMIActionBar.send(p, CMILC.getIM(this, "startFixing", "[amount]", i.getTotalChunks()));

	lfInfo.setPlayer(p);
	lfInfo.setStartTime();
	lfInfo.setRunning(true);
	lfInfo.setShowInfo(System.currentTimeMillis());

	// The previous task for this player is cancelled before put overwrites its entry; otherwise it
	// would keep running with nothing left referencing it.
	if (plugin.getLightFixManager().LFInfo.containsKey(p.getUniqueId()) && plugin.getLightFixManager().LFInfo.get(p.getUniqueId()).getScheduleTask() != null)
	    plugin.getLightFixManager().LFInfo.get(p.getUniqueId()).getScheduleTask().cancel();

	plugin.getLightFixManager().LFInfo.put(p.getUniqueId(), lfInfo);

	// The job is put in the map before start so that a later "stop" can find it.
	plugin.getLightFixManager().start(lfInfo);

	return true;
    }
}
