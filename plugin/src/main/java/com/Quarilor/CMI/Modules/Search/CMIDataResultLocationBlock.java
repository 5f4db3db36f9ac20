/*
 * A search result for a block position that also records the block's material, alongside the
 * position the base class keeps.
 */
package com.Quarilor.CMI.Modules.Search;

import net.Quarilor.CMILib.Container.CMIVectorInt3D;
import net.Quarilor.CMILib.Items.CMIMaterial;

/**
 * Items found in a block (a chest, barrel …).
 */
public class CMIDataResultLocationBlock extends CMIDataResultLocationBase {

    private final CMIMaterial type;

    public CMIDataResultLocationBlock(CMIVectorInt3D vector, CMIMaterial type) {
        super(vector);
        this.type = type;
    }

    public CMIMaterial getType() {
        return type;
    }
}
