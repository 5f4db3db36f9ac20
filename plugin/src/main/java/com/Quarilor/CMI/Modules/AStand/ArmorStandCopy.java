package com.Quarilor.CMI.Modules.AStand;

import com.Quarilor.CMI.Modules.AStand.ArmorStandManager.armorStandActions;
import com.Quarilor.CMI.Modules.AStand.ArmorStandManager.armorStandExtraActions;

import java.util.Set;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;

/**
 * What a player picked to copy from an armor stand: the pose parts and the extra properties.
 */
public class ArmorStandCopy {

    private final Player player;
    private final ArmorStand stand;
    private final Set<armorStandActions> copy;
    private final Set<armorStandExtraActions> extraCopy;

    public ArmorStandCopy(Player player, ArmorStand stand, Set<armorStandActions> copy, Set<armorStandExtraActions> extraCopy) {
	this.player = player;
	this.stand = stand;
	this.copy = copy;
	this.extraCopy = extraCopy;
    }

    public Player getPlayer() {
	return player;
    }

    /** The stand copied from. */
    public ArmorStand getStand() {
	return stand;
    }

    public Set<armorStandActions> getCopy() {
	return copy;
    }

    public Set<armorStandExtraActions> getExtraCopy() {
	return extraCopy;
    }
}
