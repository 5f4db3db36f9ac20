// Replacement of the maker's library: a chunk position (x, z in 16-block units) usable as a map key.
package net.Quarilor.CMILib.Container;

import org.bukkit.Location;

public class CMIChunkReference {

    private final int x;
    private final int z;

    public CMIChunkReference(Location loc) {
        this(loc.getBlockX() >> 4, loc.getBlockZ() >> 4);
    }

    public CMIChunkReference(int x, int z) {
        this.x = x;
        this.z = z;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CMIChunkReference))
            return false;
        CMIChunkReference c = (CMIChunkReference) o;
        return c.x == x && c.z == z;
    }

    @Override
    public int hashCode() {
        return 31 * x + z;
    }
}
