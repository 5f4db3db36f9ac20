/*
 * Starts or stops a search for the nearest chunk of a named biome around the player, or stops
 * every running search. A FindBiomeInfo is built from the player, the resolved biome name and
 * region info gathered around the current chunk. It is then timestamped and handed to the
 * find-biome manager, which holds the running searches in its FindBiomeInfo map.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.FindBiome.FindBiomeInfo;
import com.Quarilor.CMI.Modules.Region.CMIRegion;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.Map;

import net.Quarilor.CMILib.Container.CMIBiome;
import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.Chunk;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class findbiome implements Cmd {

	@Override
	public void getExtra(ConfigReader reader) {
		reader.get("infoShow", "{gcp}TPS: {gcs}[tps] {gcp}Left {gcs}[left] {gcp}({gcs}[time]{gcp}) Speed: {gcs}[speed]");
		reader.get("stopped", "{gcp}Stopped!");
		reader.get("cantFindBiome", "{gcp}Could not find biome you wanted. Checked {gcs}[amount] {gcp}chunks");
		reader.get("teleportedTo", "{gcp}Teleported to {gcs}[biome] {gcp}biome");
	}

	@Override
	@CAnnotation(info = "Finds nearest biome by name", args = "(biomeName/stop/stopall)", tab = "biome", regVar = 1, consoleVar = 666, others = false)
	public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
		// Every branch below uses the sender as a Player.
		Player pl = (Player) sender;

		if (args[0].equalsIgnoreCase("stop")) {
			plugin.getFindBiomeManager().stop(pl);
			CMILC.info(this, pl, "stopped");
			return true;
		}

		if (args[0].equalsIgnoreCase("stopall")) {

			// Each search in the manager's map is stopped, and its own player is told, not the
			// sender.
			for (Map.Entry<?, FindBiomeInfo> one : plugin.getFindBiomeManager().FindBiomeInfo.entrySet()) {
				Player player = one.getValue().getPlayer();
				plugin.getFindBiomeManager().stop(player);
				CMILC.info(this, player, "stopped");
			}
			return true;
		}

		String target = null;

		// A biome is resolved only when there is exactly one argument; an unknown name or extra
		// arguments leave target null, and the command returns false.
		switch (args.length) {
		case 1:
			CMIBiome b = CMIBiome.get(args[0]);
			if (b != null)
				target = b.getName();
			break;
		default:
			break;
		}

		if (target == null)
			return false;

		FindBiomeInfo info = new FindBiomeInfo(pl, target);
		Chunk chunk = pl.getLocation().getChunk();
		info.setRI(plugin.getRegionManager().getWorldInfoInRange(pl.getWorld(), new CMIRegion(chunk), 312));
		
		info.setStartTime();
		info.setShowInfo(System.currentTimeMillis());

		plugin.getFindBiomeManager().start(info);

		return true;
	}
}
