package com.Quarilor.CMI.Modules.Display;

import org.bukkit.Location;

/** An interaction entity (an invisible box that receives clicks) at a location. */
public class CMIInteractionEntity extends CMIDisplay {

    public CMIInteractionEntity(Location loc) {
        super(CMIDisplayType.Interaction, loc);
    }

    /** The entity id, -1 without an entity. */
    public int getId() {
        return display == null ? -1 : display.getEntityId();
    }
}
