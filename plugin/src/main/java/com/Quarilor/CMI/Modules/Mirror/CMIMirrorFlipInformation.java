package com.Quarilor.CMI.Modules.Mirror;

import java.util.ArrayList;
import java.util.List;

import net.Quarilor.CMILib.Container.CMIBlock;

/**
 * The turns and flips, in order, that give a mirrored block its facing.
 */
public class CMIMirrorFlipInformation {
    private final List<CMIBlock.FlipDirection> flips = new ArrayList<>();

    public CMIMirrorFlipInformation add(CMIBlock.FlipDirection direction) {
	flips.add(direction);
	return this;
    }

    public List<CMIBlock.FlipDirection> getFlips() {
	return flips;
    }
}
