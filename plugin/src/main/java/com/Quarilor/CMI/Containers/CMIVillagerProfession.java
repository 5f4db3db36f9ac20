package com.Quarilor.CMI.Containers;

import org.bukkit.entity.Villager;

/**
 * Villager professions by name.
 */
public class CMIVillagerProfession {

    /** The profession's name, e.g. "librarian"; "none" for none. */
    public static String getName(Villager.Profession profession) {
	return profession == null ? "none" : profession.getKey().getKey();
    }
}
