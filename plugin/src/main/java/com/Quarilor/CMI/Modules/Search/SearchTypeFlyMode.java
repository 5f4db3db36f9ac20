/*
 * A player search type that matches when the player's allow-flight flag equals the chosen flag,
 * reporting an empty value.
 */
package com.Quarilor.CMI.Modules.Search;

import org.bukkit.entity.Player;

/**
 * Players who may fly (or may not).
 */
public class SearchTypeFlyMode extends SearchTypePlayer {

    private final boolean fly;

    public SearchTypeFlyMode(boolean fly) {
        this.fly = fly;
    }

    @Override
    public String check(Player player) {
        return player.getAllowFlight() == fly ? "" : null;
    }
}
