// Stand-in for the game server API (org.bukkit.block): a snapshot of a block's type and extra data.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.material.MaterialData;

public interface BlockState {
    Block getBlock();

    Material getType();

    void setType(Material type);

    World getWorld();

    Location getLocation();

    int getX();

    int getY();

    int getZ();

    boolean update();

    boolean update(boolean force);
    @Deprecated
    MaterialData getData();

    @Deprecated
    void setData(MaterialData data);

    BlockData getBlockData();

    void setBlockData(BlockData data);

}
