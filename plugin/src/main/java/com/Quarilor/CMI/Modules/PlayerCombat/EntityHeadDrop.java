package com.Quarilor.CMI.Modules.PlayerCombat;

import java.util.LinkedHashMap;

import net.Quarilor.CMILib.Entities.CMIEntityType;

/**
 * The heads one kind of creature can drop, each with its chance (in percent) of being the one
 * dropped.
 */
public class EntityHeadDrop {

    private final CMIEntityType type;
    private final LinkedHashMap<String, Double> heads = new LinkedHashMap<String, Double>();

    public EntityHeadDrop(CMIEntityType type) {
	this.type = type;
    }

    public CMIEntityType getType() {
	return type;
    }

    /** Head key to its chance in percent. */
    public LinkedHashMap<String, Double> getHeads() {
	return heads;
    }
}
