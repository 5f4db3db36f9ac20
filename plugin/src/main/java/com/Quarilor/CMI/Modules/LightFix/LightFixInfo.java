package com.Quarilor.CMI.Modules.LightFix;

import com.Quarilor.CMI.Containers.ChunkTaskInfo;
import com.Quarilor.CMI.Modules.Region.WorldInfo;

import org.bukkit.entity.Player;

/**
 * A light fix job: the area of chunks to go through and the player it runs for.
 */
public class LightFixInfo extends ChunkTaskInfo {
    private WorldInfo ri;
    private Player player;

    public LightFixInfo() {
	setSpeed(2);
    }

    public WorldInfo getRI() {
	return ri;
    }

    public void setRI(WorldInfo ri) {
	this.ri = ri;
    }

    public Player getPlayer() {
	return player;
    }

    public void setPlayer(Player player) {
	this.player = player;
    }
}
