// Stand-in for the game server API (org.bukkit.entity): an animal a player can tame.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

public interface Tameable extends Animals {
    boolean isTamed();

    void setTamed(boolean tame);

    /** The owner, or null. */
    OfflinePlayer getOwner();

    void setOwner(OfflinePlayer tamer);
}
