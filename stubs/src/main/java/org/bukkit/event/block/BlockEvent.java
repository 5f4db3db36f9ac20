// Stand-in for the game server API (org.bukkit.event.block): base of events about a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

public abstract class BlockEvent extends Event {
    protected Block block;

    public BlockEvent(Block theBlock) {
        this.block = theBlock;
    }

    public final Block getBlock() {
        return block;
    }
}
