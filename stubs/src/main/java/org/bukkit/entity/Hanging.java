// Stand-in for the game server API (org.bukkit.entity): an entity hung on a block face (frames, paintings).
package org.bukkit.entity;

import org.bukkit.block.BlockFace;

public interface Hanging extends Entity {
    BlockFace getFacing();

    boolean setFacingDirection(BlockFace face, boolean force);
}
