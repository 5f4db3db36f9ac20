package com.Quarilor.CMI.Modules.Search;

import org.bukkit.entity.Player;

/**
 * A search for a state of players (game mode, flight …).
 */
public abstract class SearchTypePlayer extends SearchType {

    /**
     * The value to show when the player matches, or null when not.
     */
    public abstract String check(Player player);
}
