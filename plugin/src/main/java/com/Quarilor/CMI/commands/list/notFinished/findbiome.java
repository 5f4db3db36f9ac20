/*
 * Starts or stops a background search for a named biome. "stop" tells the find-biome manager to
 * stop the caller's search and sends the stopped message. Otherwise a single argument is matched
 * against Biome names, ignoring case. The resulting FindBiomeInfo gets a WorldInfo for the
 * caller's world built from their current chunk, plus start and info timestamps, and is handed to
 * the manager's start. main is separate and prints three positions derived from the world seed.
 */
package com.Quarilor.CMI.commands.list.notFinished;

import com.Quarilor.CMI.CMI;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import com.Quarilor.CMI.Modules.FindBiome.FindBiomeInfo;
import com.Quarilor.CMI.Modules.Region.CMIRegion;
import com.Quarilor.CMI.Modules.Region.WorldInfo;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.Random;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class findbiome implements Cmd {

    @Override
    public void getExtra(ConfigReader config) {
	config.get("infoShow", "&6TPS: &3[tps] &6Left &e[left] &6(&e[time]&6) &6Speed: &e[speed]");
	config.get("stopped", "&eStopped!");
	config.get("cantFindBiome", "&eCould not find biome you wanted. Checked &6[amount] &echunks");
	config.get("teleportedTo", "&eTelepoted to &6[biome] &ebiome");
    }

    @Override
    @CAnnotation(priority = 125, info = "&eFinds nearest biome by name", args = "&3(biomName/stop)", tab = "biome", explanation = {}, regVar = {
	1
}, consoleVar = 666)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	Player player = (Player) sender;

	// args[0] is read before any length check, so this line runs only with at least one argument.
	if (args[0].equalsIgnoreCase("stop")) {
	    plugin.getFindBiomeManager().stop(player);
	    plugin.info(this, player, "stopped");
	    return true;
	}

	Biome biome = null;
	// Only a single argument is looked up. Extra arguments or an unknown name leave biome null and
	// return false.
	if (args.length == 1) {
	    for (Biome b : Biome.values()) {
		if (!b.name().equalsIgnoreCase(args[0]))
		    continue;
		biome = b;
		break;
	    }
	}

	if (biome == null)
	    return false;

	FindBiomeInfo fbi = new FindBiomeInfo(player, biome.name());

	Chunk c = player.getLocation().getChunk();

	// The range -1 is passed through unchanged to getWorldInfoInRange.
	WorldInfo ri = plugin.getRegionManager().getWorldInfoInRange(player.getWorld(), new CMIRegion(c), -1);
	fbi.setRI(ri);

	fbi.setStartTime();
	fbi.setShowInfo(System.currentTimeMillis());

	plugin.d(ri.getTotalChunks() + " 2All checked: " + ri.allChecked() + "  " + ri.getLastChecked());
	plugin.getFindBiomeManager().start(fbi);
	return true;
    }

    /**
     * Seeds Random with the world seed and picks a start angle. It then places three points 120
     * degrees apart, each 32 * (1.25 + r) chunks out with r in [0, 1), so 40 up to 72 chunks. Each
     * printed value is the chunk coordinate times 16 plus 8, the block in the chunk's middle;
     * chunk 40 prints 648.
     */
    public static void main(World world) {
	Random rand = new Random();

	rand.setSeed(world.getSeed());

	double theta = rand.nextDouble() * Math.PI * 2;
	for (int i = 0; i < 3; i++) {
	    double distance = 32 * (1.25 + rand.nextDouble());
	    int x = (int) Math.round(Math.cos(theta) * distance);
	    int z = (int) Math.round(Math.sin(theta) * distance);
	    theta += (Math.PI * 2) / 3;
	    System.out.println(i + ": " + ((x << 4) + 8) + " " + ((z << 4) + 8));
	}
    }
}
