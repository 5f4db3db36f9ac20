package com.Quarilor.CMI.Containers;

import org.bukkit.Location;
import org.bukkit.World;

public class RandomTeleport {
    int MaxCord;
    int MinCord; 
    Location loc;
    
    
    public RandomTeleport(World world, int MaxCord, int MinCord, int centerX, int centerZ){
        // Y is fixed at half the world's max height, e.g. 256 gives 128; X and Z are kept as
        // given.
        this.loc = new Location(world, centerX, world.getMaxHeight() / 2, centerZ); 
        this.MaxCord = MaxCord;
        this.MinCord = MinCord;
    }

    public Location getCenter() {
	return loc;
    }
    
    public int getMaxCord() {
    	return MaxCord;
        }
       
    public int getMinCord() {
    	return MinCord;
        }

}
