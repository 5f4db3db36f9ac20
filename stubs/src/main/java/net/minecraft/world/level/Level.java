// Stand-in for the game's server classes (net.minecraft.world.level): a world as the game sees it.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import org.bukkit.World;

/** Reads blocks from the server API world it stands for. */
public abstract class Level implements BlockGetter {
    private final World world;

    protected Level(World world) {
        this.world = world;
    }

    /** The server API world. */
    public World getWorld() {
        return world;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return new BlockState(world.getBlockAt(pos.getX(), pos.getY(), pos.getZ()).getType());
    }
}
