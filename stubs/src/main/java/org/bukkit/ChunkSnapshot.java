// Stand-in for the game server API (org.bukkit): a read-only copy of a chunk's blocks.
package org.bukkit;

import org.bukkit.block.Biome;

public interface ChunkSnapshot {
    int getX();

    int getZ();

    String getWorldName();

    Material getBlockType(int x, int y, int z);

    int getHighestBlockYAt(int x, int z);
    Biome getBiome(int x, int y, int z);

    @Deprecated
    Biome getBiome(int x, int z);

}
