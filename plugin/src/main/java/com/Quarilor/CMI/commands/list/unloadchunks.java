/*
 * Starts a chunk-unloading job for the sender. It snapshots every loaded chunk in every world into
 * a UCInfo, stamps it with the sender, start time and running state, and hands it to the unload
 * chunks manager through loadRegionFile. Jobs are keyed by sender name, so a new run cancels that
 * sender's previous scheduled task and replaces its entry.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.UCInfo;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.Quarilor.CMILib.ActionBar.CMIActionBar;
import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class unloadchunks implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("removed", "{gcp}Removed -{gcs}[list]");
	c.get("startScanning", "{gcp}Found &6[amount] {gcp}chunks to unload. Starting!");
	c.get("InfoShow", "{gcp}TPS: {gcs}[tps] {gcp}Left {gcs}[left] {gcp}({gcs}[min]m:[sec]s{gcp}) Speed: {gcs}[speed] {gcp}Unloaded: {gcs}[found]");
	c.get("Finished", "{gcp}Finished!!! Unloaded: {gcs}[amount] {gcp}chunks! In {gcs}[minutes] {gcp}min {gcs}[seconds] {gcp}sec.");
    }

    @CAnnotation(info = "Unloads chunks from server memory", args = "(-f)", explanation = "-f variable will force for all chunks to be unloaded in one go.", regVar = -66, consoleVar = -66, alias = true, others = false)
    @Override
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	UCInfo ucinfo = new UCInfo();
	List<Chunk> chunks = new ArrayList<>();
	for (World one : Bukkit.getWorlds()) {
	    chunks.addAll(Arrays.asList(one.getLoadedChunks()));
	}
	ucinfo.setChunks(chunks);
	// The announced amount is the snapshot size, so chunks loaded after this point are not in the
	// list.
	int cc = ucinfo.getChunks().size();
	CMIActionBar.send(sender, CMILC.getIM(this, "startScanning", "[amount]", cc));
	ucinfo.setSender(sender);
	ucinfo.setStartTime();
	ucinfo.setRunning(true);
	ucinfo.setShowInfo(System.currentTimeMillis());
	// Only the first argument is checked. -f sets the speed to the full chunk count, so with 800
	// loaded chunks the speed becomes 800.
	if (args.length > 0 && args[0].equalsIgnoreCase("-f")) {
	    ucinfo.setSpeed(ucinfo.getChunks().size());
	}

	// The cancel must happen before the put below, because once the entry is overwritten the old
	// task can no longer be reached from here.
	if (plugin.getUnloadChunksManager().ucinfo.containsKey(sender.getName()) && plugin.getUnloadChunksManager().ucinfo.get(sender.getName()).getScheduleTask() != null) {
	    plugin.getUnloadChunksManager().ucinfo.get(sender.getName()).getScheduleTask().cancel();
	}

	plugin.getUnloadChunksManager().ucinfo.put(sender.getName(), ucinfo);
	plugin.getUnloadChunksManager().loadRegionFile(ucinfo);

	return true;
    }
}
