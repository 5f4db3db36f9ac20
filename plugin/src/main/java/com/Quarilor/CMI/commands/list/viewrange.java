/*
 * Sets a player's view range in chunks, adding chunks beyond the server's own view distance. It
 * checks the game version and the ProtocolLib setting, resolves the target, clamps the range, and
 * gathers the chunks in square rings around the player's chunk. It then registers them with the
 * view range manager under the player's name and starts chunk loading.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.ChunkInfo;
import com.Quarilor.CMI.Modules.ViewRange.ViewRangeInfo;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class viewrange implements Cmd {

    @Override
    public void getExtra(ConfigReader config) {
	config.get("changed", "&eView range changed to &6[range]");
	config.get("NoProtocolLib", "&cThis function requires ProtocolLib!");
	config.get("NoMore", "&eRange can't be more than 32 chunks. Changed to 32.");
    }

    @Override
    @CAnnotation(priority = 287, info = "&eChange view range", args = "[range] (playerName)", tab = {"doubleViewRange", "playername"}, explanation = {}, regVar = {1, 2}, consoleVar = {2}, alias = true, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	// Servers on 1.15 or later get a not-supported message and a null result rather than true or
	// false.
	if (Version.isCurrentEqualOrHigher(Version.v1_15_R1)) {
	    plugin.sendMessage(sender, LC.info_versionNotSupported);
	    return null;
	}

	if (!plugin.isUseProtocollib()) {
	    plugin.info(this, sender, "NoProtocolLib");
	    return true;
	}
	String target = null;
	if (args.length > 1)
	    target = args[1];
	Player p = plugin.getTarget(sender, target, this);
	if (p == null || !p.isOnline())
	    return false;

	ViewRangeInfo r = new ViewRangeInfo();

	int range = -1;
	try {
	    range = Integer.parseInt(args[0]);
	} catch (NumberFormatException e) {
	    plugin.sendMessage(sender, LC.info_UseInteger);
	    return true;
	}

	// 32 chunks
	if (range > 32) {
	    range = 32;
	    plugin.info(this, sender, "NoMore");
	}

	if (range < 0) {
	    plugin.getCommandManager().sendUsage(sender, this.getClass().getSimpleName());
	    return true;
	}

	// The range is raised by one so that the ring loop, which stops below it, still builds the
	// requested ring; a request of 12 becomes 13 and the message reports 12.
	range += 1;
	// Only chunks beyond the server view distance are added
	int oldRange = Bukkit.getViewDistance();

	Chunk center = p.getLocation().getChunk();
	r.setRange(range);

	int xc = center.getX();
	int zc = center.getZ();

	// making square rings around the center chunk
	for (int j = oldRange + 1; j < range; j++) {
	    for (int m = xc - j; m <= xc + j; m++) {
		r.addChunk(new ChunkInfo(m, zc + j));
	    }
	    for (int m = zc + j - 1; m >= zc - j; m--) {
		r.addChunk(new ChunkInfo(xc + j, m));
	    }
	    for (int m = xc + j - 1; m >= xc - j; m--) {
		r.addChunk(new ChunkInfo(m, zc - j));
	    }
	    for (int m = zc - j + 1; m <= zc + j - 1; m++) {
		r.addChunk(new ChunkInfo(xc - j, m));
	    }
	}

	r.setPlayer(p);
	r.setWorld(p.getWorld());
	r.setStartTime();
	r.setSpeed(6);

	r.setRunning(true);

	r.setShowInfo(System.currentTimeMillis());
	r.addLoadedChunks(r.getChunks());

	// Any earlier scheduled task for this player name is cancelled before the new entry replaces
	// it.
	if (plugin.getViewRangeManager().Info.containsKey(p.getName())) {
	    Bukkit.getServer().getScheduler().cancelTask(plugin.getViewRangeManager().Info.get(p.getName()).getScheduleId());
	}

	plugin.getViewRangeManager().Info.put(p.getName(), r);

	plugin.info(this, sender, "changed", "[range]", range - 1);
	plugin.getViewRangeManager().loadChunk(r);

	return true;
    }

}
