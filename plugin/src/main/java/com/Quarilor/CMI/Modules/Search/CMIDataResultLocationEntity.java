package com.Quarilor.CMI.Modules.Search;

import net.Quarilor.CMILib.Container.CMIVectorInt3D;
import net.Quarilor.CMILib.Entities.CMIEntityType;

/**
 * Items found on an entity (an item frame, a dropped item, a chest minecart …).
 */
public class CMIDataResultLocationEntity extends CMIDataResultLocationBase {

    private final CMIEntityType type;

    public CMIDataResultLocationEntity(CMIVectorInt3D vector, CMIEntityType type) {
        super(vector);
        this.type = type;
    }

    public CMIEntityType getType() {
        return type;
    }
}
