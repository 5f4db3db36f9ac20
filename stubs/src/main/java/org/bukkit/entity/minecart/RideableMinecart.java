// Stand-in for the game server API (org.bukkit.entity.minecart): a minecart to ride.
package org.bukkit.entity.minecart;

import org.bukkit.entity.Minecart;

public interface RideableMinecart extends Minecart {
}
