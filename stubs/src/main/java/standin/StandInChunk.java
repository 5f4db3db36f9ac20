// Stand-in game server: a 16x16 column of a world (always loaded).
package standin;

import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

/**
 * Maps chunk-relative coordinates onto the world by shifting the chunk index left four bits and
 * masking the offset to 0-15, and builds a snapshot by copying every block type in the column.
 */
public class StandInChunk implements Chunk {
    private final StandInWorld world;
    private final int x;
    private final int z;

    StandInChunk(StandInWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public World getWorld() {
        return world;
    }

    /** The block at chunk-relative x/z (0-15) and world y. */
    public Block getBlock(int bx, int y, int bz) {
        return world.getBlockAt((x << 4) | (bx & 15), y, (z << 4) | (bz & 15));
    }

    public Entity[] getEntities() {
        return world.entitiesIn(x, z).toArray(new Entity[0]);
    }

    /** The states of the blocks in the chunk that keep data of their own (chests, spawners ...). */
    public org.bukkit.block.BlockState[] getTileEntities() {
        return world.tileStatesIn(x, z).toArray(new org.bukkit.block.BlockState[0]);
    }

    public boolean isLoaded() {
        return true;
    }

    public boolean load() {
        return true;
    }

    public boolean load(boolean generate) {
        return true;
    }

    /**
     * Nothing is unloaded and true is returned, so the chunk stays loaded, whereas unloading on
     * the real server takes the chunk out of memory and can fail.
     */
    public boolean unload() {
        return true;
    }

    public boolean unload(boolean save) {
        return true;
    }

    /** As {@link #getChunkSnapshot()}: the stand-in's copy always holds heights and biomes. */
    public ChunkSnapshot getChunkSnapshot(boolean includeMaxBlockY, boolean includeBiome, boolean includeBiomeTempRain) {
        return getChunkSnapshot();
    }

    /** A copy of the chunk's blocks as they are now. */
    public ChunkSnapshot getChunkSnapshot() {
        int min = world.getMinHeight();
        int max = world.getMaxHeight();
        Material[][][] blocks = new Material[16][max - min][16];
        for (int bx = 0; bx < 16; bx++)
            for (int bz = 0; bz < 16; bz++)
                for (int y = min; y < max; y++)
                    blocks[bx][y - min][bz] = world.getType((x << 4) | bx, y, (z << 4) | bz);
        String worldName = world.getName();
        return new ChunkSnapshot() {
            public int getX() {
                return x;
            }

            public int getZ() {
                return z;
            }

            public String getWorldName() {
                return worldName;
            }

            public Material getBlockType(int bx, int y, int bz) {
                if (y < min || y >= max)
                    return Material.AIR;
                return blocks[bx & 15][y - min][bz & 15];
            }

            public org.bukkit.block.Biome getBiome(int bx, int bz) {
                return world.getBiome((x << 4) | (bx & 15), StandInWorld.GROUND_Y, (z << 4) | (bz & 15));
            }

            public org.bukkit.block.Biome getBiome(int bx, int y, int bz) {
                return world.getBiome((x << 4) | (bx & 15), y, (z << 4) | (bz & 15));
            }

            public int getHighestBlockYAt(int bx, int bz) {
                for (int y = max - 1; y > min; y--)
                    if (!blocks[bx & 15][y - min][bz & 15].isAir())
                        return y;
                return min;
            }
        };
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInChunk && ((StandInChunk) o).world == world && ((StandInChunk) o).x == x && ((StandInChunk) o).z == z;
    }

    @Override
    public int hashCode() {
        return (world.getName().hashCode() * 31 + x) * 31 + z;
    }

    @Override
    public String toString() {
        return "StandInChunk{" + world.getName() + "," + x + "," + z + "}";
    }
}
