package com.Quarilor.CMI.Modules.Region;

import com.Quarilor.CMI.CMI;

/**
 * Work on the world's region files. Made at start; none of its work is asked for by the built
 * commands yet.
 */
public class RegionManager {

    private final CMI plugin;

    public RegionManager(CMI plugin) {
        this.plugin = plugin;
    }
}
