// Replacement of the maker's library: one block of the world with what the program asks of it.
package net.Quarilor.CMILib.Container;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.inventory.Inventory;

/**
 * Wraps one block of the world.
 */
public class CMIBlock {

    /** Turns and flips a block's facing can go through, as mirrored building needs. */
    public enum FlipDirection {
        UP_DOWN, NORTH_SOUTH, WEST_EAST, ROTATE_90_CW, ROTATE_90_CCW, ROTATE_180;
    }

    private final Block block;

    public CMIBlock(Block block) {
        this.block = block;
    }

    /** The inventory the block keeps (chest, barrel, hopper ...); null when it keeps none. */
    public Inventory getInventory() {
        if (block == null)
            return null;
        BlockState state = block.getState();
        return state instanceof Container ? ((Container) state).getInventory() : null;
    }
}
