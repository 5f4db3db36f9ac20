package com.Quarilor.CMI.Modules.AStand;

import java.util.UUID;

import org.bukkit.entity.Entity;

/**
 * One player's editing of one armor stand, with what the player picked to copy from it (null
 * when nothing).
 */
public class CMIArmorStandEdit {

    private final UUID player;
    private final Entity entity;
    private ArmorStandCopy copy = null;

    public CMIArmorStandEdit(UUID player, Entity entity) {
	this.player = player;
	this.entity = entity;
    }

    public UUID getPlayer() {
	return player;
    }

    public Entity getEntity() {
	return entity;
    }

    public ArmorStandCopy getCopy() {
	return copy;
    }

    public void setCopy(ArmorStandCopy copy) {
	this.copy = copy;
    }
}
