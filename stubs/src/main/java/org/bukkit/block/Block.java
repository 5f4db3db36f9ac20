// Stand-in for the game server API (org.bukkit.block): one block position in a world (the running server implements it).
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/**
 * Extends nothing in this stub, unlike Bukkit, where Block is also Metadatable and Translatable.
 */
public interface Block {
    Material getType();

    void setType(Material type);

    void setType(Material type, boolean applyPhysics);

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Chunk getChunk();

    Block getRelative(int modX, int modY, int modZ);

    Block getRelative(BlockFace face);

    Block getRelative(BlockFace face, int distance);

    BlockState getState();

    Biome getBiome();

    boolean isEmpty();

    boolean isLiquid();
    byte getLightLevel();

    @Deprecated
    byte getData();

    BlockData getBlockData();

    void setBlockData(BlockData data);

    double getTemperature();

    byte getLightFromSky();

    byte getLightFromBlocks();

}
