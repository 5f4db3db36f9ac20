/*
 * A player search type that checks the god flag on the player's user record, falling back to the
 * entity's invulnerability when no user is found; a match reports an empty value.
 */
package com.Quarilor.CMI.Modules.Search;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;

import org.bukkit.entity.Player;

/**
 * Players in god mode (or not).
 */
public class SearchTypeGodMode extends SearchTypePlayer {

    private final boolean god;

    public SearchTypeGodMode(boolean god) {
        this.god = god;
    }

    @Override
    public String check(Player player) {
        CMIUser user = CMI.getInstance().getPlayerManager().getUser(player);
        boolean is = user != null ? user.isGod() : player.isInvulnerable();
        return is == god ? "" : null;
    }
}
