// Stand-in for the game server API (org.bukkit.block): a block state with its own stored data (signs, chests, spawners ...).
package org.bukkit.block;

import org.bukkit.persistence.PersistentDataHolder;

public interface TileState extends BlockState, PersistentDataHolder {
}
