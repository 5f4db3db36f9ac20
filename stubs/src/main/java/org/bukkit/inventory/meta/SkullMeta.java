// Stand-in for the game server API (org.bukkit.inventory.meta): a player head and whose it is.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;
import org.bukkit.profile.PlayerProfile;

public interface SkullMeta extends ItemMeta {
    @Deprecated
    String getOwner();

    boolean hasOwner();

    @Deprecated
    boolean setOwner(String owner);

    OfflinePlayer getOwningPlayer();

    boolean setOwningPlayer(OfflinePlayer owner);

    PlayerProfile getOwnerProfile();

    void setOwnerProfile(PlayerProfile profile);

    @Override
    SkullMeta clone();
}
