// Stand-in game server: one block position of a world; its type lives in the world.
package standin;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;

public class StandInBlock implements Block {
    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;

    StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return world.getType(x, y, z);
    }

    public void setType(Material type) {
        world.setType(x, y, z, type);
    }

    public void setType(Material type, boolean applyPhysics) {
        // The physics flag is ignored, so neighbouring blocks get no update here, unlike Bukkit,
        // which applies physics when the flag is true.
        world.setType(x, y, z, type);
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Location getLocation(Location loc) {
        if (loc != null) {
            loc.setWorld(world);
            loc.setX(x);
            loc.setY(y);
            loc.setZ(z);
            loc.setYaw(0);
            loc.setPitch(0);
        }
        return loc;
    }

    public Chunk getChunk() {
        return world.getChunkAt(x >> 4, z >> 4);
    }

    public Block getRelative(int modX, int modY, int modZ) {
        return world.getBlockAt(x + modX, y + modY, z + modZ);
    }

    public Block getRelative(BlockFace face) {
        return getRelative(face, 1);
    }

    public Block getRelative(BlockFace face, int distance) {
        return getRelative(face.getModX() * distance, face.getModY() * distance, face.getModZ() * distance);
    }

    public BlockFace getFace(Block block) {
        for (BlockFace face : BlockFace.values()) {
            if (x + face.getModX() == block.getX() && y + face.getModY() == block.getY() && z + face.getModZ() == block.getZ())
                return face;
        }
        return null;
    }

    /** A snapshot of the block; blocks with an inventory give a container state. */
    public BlockState getState() {
        if (StandInContainerState.containerType(getType()) == org.bukkit.event.inventory.InventoryType.SHULKER_BOX)
            return new StandInShulkerBoxState(this);
        if (StandInContainerState.containerType(getType()) != null)
            return new StandInContainerState(this);
        if (getType() == Material.END_GATEWAY)
            return new StandInEndGatewayState(this);
        if (StandInSignState.isSign(getType()))
            return new StandInSignState(this);
        if (getType() == Material.SPAWNER)
            return new StandInSpawnerState(this);
        return new StandInBlockState(this);
    }

    public Biome getBiome() {
        return world.getBiome(x, y, z);
    }

    public boolean isEmpty() {
        return getType().isAir();
    }

    public boolean isLiquid() {
        Material m = getType();
        return m == Material.WATER || m == Material.LAVA;
    }

    public boolean isPassable() {
        return !getType().isSolid();
    }

    public boolean isSolid() {
        return getType().isSolid();
    }

    public byte getLightLevel() {
        return (byte) Math.max(getLightFromSky(), getLightFromBlocks());
    }

    /** Full daylight above the highest block, none below it. */
    public byte getLightFromSky() {
        return (byte) (y > world.getHighestBlockYAt(x, z) ? 15 : 0);
    }

    /** No light sources are kept here. */
    public byte getLightFromBlocks() {
        return 0;
    }

    @Deprecated
    public byte getData() {
        // This is always 0 here. The server returns the block's legacy data value.
        return 0;
    }

    public org.bukkit.block.data.BlockData getBlockData() {
        return world.getBlockData(x, y, z);
    }

    public void setBlockData(org.bukkit.block.data.BlockData data) {
        world.setBlockData(x, y, z, data);
    }

    public void setBlockData(org.bukkit.block.data.BlockData data, boolean applyPhysics) {
        world.setBlockData(x, y, z, data);
    }

    /** The biome's temperature (plains 0.8, nether 2.0, end 0.5). */
    public double getTemperature() {
        // Only the world's environment is checked, not the block's biome. The server reads the
        // temperature of the biome at the block.
        switch (world.getEnvironment()) {
        case NETHER:
            return 2.0;
        case THE_END:
            return 0.5;
        default:
            return 0.8;
        }
    }

    public boolean breakNaturally() {
        if (isEmpty())
            return false;
        // The block only turns to air. Nothing drops, unlike the server, which drops the block's
        // items.
        setType(Material.AIR);
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StandInBlock))
            return false;
        StandInBlock b = (StandInBlock) o;
        return b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return ((world.getName().hashCode() * 31 + x) * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "StandInBlock{" + world.getName() + "," + x + "," + y + "," + z + "," + getType() + "}";
    }
}
