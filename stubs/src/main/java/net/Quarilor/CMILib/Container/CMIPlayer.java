// Replacement of the maker's library: player helpers.
package net.Quarilor.CMILib.Container;

import org.bukkit.entity.Player;

public class CMIPlayer {

    /** The player's maximum health (the max-health attribute). */
    public static double getMaxHealth(Player player) {
	return CMIAttribute.MAX_HEALTH.getValue(player);
    }

    /** Sets the base maximum health; the current health is lowered to it when above. */
    public static void setMaxHealth(Player player, double value) {
	CMIAttribute.MAX_HEALTH.setBaseValue(player, value);
	double max = getMaxHealth(player);
	if (player.getHealth() > max)
	    player.setHealth(max);
    }
}
