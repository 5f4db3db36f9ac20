package com.Quarilor.CMI.Modules.Search;

import net.Quarilor.CMILib.Container.CMIAttribute;

import org.bukkit.entity.Player;

/**
 * Players whose most health is at least the given amount; the amount found is shown.
 */
public class SearchTypeMaxHealth extends SearchTypePlayer {

    private final int health;

    public SearchTypeMaxHealth(int health) {
        this.health = health;
    }

    @Override
    public String check(Player player) {
        double value = CMIAttribute.MAX_HEALTH.getValue(player);
        return value >= health ? String.valueOf((int) value) : null;
    }
}
