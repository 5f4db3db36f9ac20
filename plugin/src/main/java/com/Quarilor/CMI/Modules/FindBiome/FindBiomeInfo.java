package com.Quarilor.CMI.Modules.FindBiome;

import com.Quarilor.CMI.Containers.ChunkTaskInfo;
import com.Quarilor.CMI.Modules.Region.WorldInfo;

import org.bukkit.block.Biome;
import org.bukkit.entity.Player;

/**
 * A biome search for one player: the biome looked for and the area gone through. Runs from the
 * moment it is made.
 */
public class FindBiomeInfo extends ChunkTaskInfo {
    private final Player player;
    private final Biome biome;
    private WorldInfo ri;

    /** The search for the biome of that name (as Biome names it, any case). */
    public FindBiomeInfo(Player player, String biomeName) {
	this.player = player;
	Biome found = null;
	for (Biome one : Biome.values())
	    if (one.name().equalsIgnoreCase(biomeName))
		found = one;
	this.biome = found;
	setSpeed(10);
	setRunning(true);
    }

    public Player getPlayer() {
	return player;
    }

    public Biome getBiome() {
	return biome;
    }

    public WorldInfo getRI() {
	return ri;
    }

    public void setRI(WorldInfo ri) {
	this.ri = ri;
    }
}
