// Stand-in for the game server API (org.bukkit.block.data): a block type with its state values.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {
    Material getMaterial();

    /** As the game writes it, e.g. "minecraft:oak_stairs[facing=north]". */
    String getAsString();

    BlockData clone();
}
