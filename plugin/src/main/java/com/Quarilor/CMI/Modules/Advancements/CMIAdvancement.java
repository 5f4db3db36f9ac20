package com.Quarilor.CMI.Modules.Advancements;

import org.bukkit.NamespacedKey;

/**
 * An advancement the plug-in shows (a toast), known to the advancement manager by its id.
 */
public class CMIAdvancement extends net.Quarilor.CMILib.Advancements.CMIAdvancement {

    private NamespacedKey id;

    @Override
    public CMIAdvancement setId(NamespacedKey id) {
	this.id = id;
	super.setId(id);
	return this;
    }

    public NamespacedKey getId() {
	return id;
    }
}
