// Stand-in for the game server API (org.bukkit.profile): a player's identity (id, name, textures).
package org.bukkit.profile;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface PlayerProfile extends Cloneable {
    UUID getUniqueId();

    String getName();

    PlayerTextures getTextures();

    void setTextures(PlayerTextures textures);

    boolean isComplete();

    /** Fills in missing data (from the game's profile service); finishes later. */
    CompletableFuture<? extends PlayerProfile> update();

    PlayerProfile clone();
}
