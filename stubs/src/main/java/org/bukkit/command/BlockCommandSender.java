// Stand-in for the game server API (org.bukkit): a command block as a command sender.
package org.bukkit.command;

import org.bukkit.block.Block;

public interface BlockCommandSender extends CommandSender {
    Block getBlock();
}
