// Stand-in for the game server API (org.bukkit.block): an end gateway block.
package org.bukkit.block;

import org.bukkit.Location;

public interface EndGateway extends TileState {
    Location getExitLocation();

    void setExitLocation(Location location);

    boolean isExactTeleport();

    void setExactTeleport(boolean exact);

    long getAge();

    void setAge(long age);
}
