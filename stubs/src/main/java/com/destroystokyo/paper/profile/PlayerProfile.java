// Stand-in for Paper's API (com.destroystokyo.paper.profile): Paper's form of a player's profile.
package com.destroystokyo.paper.profile;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.profile.PlayerTextures;

public interface PlayerProfile extends org.bukkit.profile.PlayerProfile {
    /** Same as getUniqueId(). */
    UUID getId();

    String setName(String name);

    @Override
    PlayerTextures getTextures();

    @Override
    CompletableFuture<PlayerProfile> update();

    @Override
    PlayerProfile clone();
}
