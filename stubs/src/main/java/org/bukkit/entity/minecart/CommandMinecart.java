// Stand-in for the game server API (org.bukkit.entity.minecart): a minecart with a command block.
package org.bukkit.entity.minecart;

import org.bukkit.entity.Minecart;

public interface CommandMinecart extends Minecart {
}
