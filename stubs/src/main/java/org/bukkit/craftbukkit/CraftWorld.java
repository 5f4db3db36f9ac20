// Stand-in for the game server (craftbukkit): a server world as the server's own code sees it (the running server's worlds implement it).
package org.bukkit.craftbukkit;

import net.minecraft.server.level.ServerLevel;
import org.bukkit.World;

public interface CraftWorld extends World {
    /** The game's object for this world. */
    ServerLevel getHandle();
}
