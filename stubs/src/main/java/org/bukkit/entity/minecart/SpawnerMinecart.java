// Stand-in for the game server API (org.bukkit.entity.minecart): a minecart with a spawner.
package org.bukkit.entity.minecart;

import org.bukkit.entity.Minecart;

public interface SpawnerMinecart extends Minecart {
}
