/*
 * A player search type that matches players whose current game mode equals the given one; a match
 * reports an empty value, a miss null.
 */
package com.Quarilor.CMI.Modules.Search;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;

/**
 * Players in the given game mode.
 */
public class SearchTypeGameMode extends SearchTypePlayer {

    private final GameMode mode;

    public SearchTypeGameMode(GameMode mode) {
        this.mode = mode;
    }

    @Override
    public String check(Player player) {
        return player.getGameMode() == mode ? "" : null;
    }
}
