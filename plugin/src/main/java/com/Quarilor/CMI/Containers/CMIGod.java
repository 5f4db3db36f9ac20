/*
 * Sets a player's no-damage ticks. applyNoDamageTick does so only when the current value does not
 * exceed delay; forceApplyNoDamageTick always does. Both return false for a null player.
 */
package com.Quarilor.CMI.Containers;

import org.bukkit.entity.Player;

public class CMIGod {

    public static boolean applyNoDamageTick(Player player, int delay) {
	if (player == null)
	    return false;
	if (player.getNoDamageTicks() > delay)
	    return false;
	player.setNoDamageTicks(delay);
	return true;
    }

    public static boolean forceApplyNoDamageTick(Player player, int delay) {
	if (player == null)
	    return false;
	player.setNoDamageTicks(delay);
	return true;
    }
}
