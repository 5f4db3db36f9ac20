// Replacement of the maker's library: groups of item/block types (material criteria).
package net.Quarilor.CMILib.Items;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A group of types, told by a name suffix ({@link #LEAVES} holds every *_LEAVES type) or by a list
 * of types.
 */
public enum CMIMC {
    LEAVES("_LEAVES"),
    /** Skeleton and wither skeleton skulls, placed or held. */
    SKULL(null, "SKELETON_SKULL", "SKELETON_WALL_SKULL", "WITHER_SKELETON_SKULL", "WITHER_SKELETON_WALL_SKULL"),
    /** Heads of monsters (not players), placed or held. */
    MONSTERHEAD(null, "ZOMBIE_HEAD", "ZOMBIE_WALL_HEAD", "CREEPER_HEAD", "CREEPER_WALL_HEAD", "DRAGON_HEAD",
        "DRAGON_WALL_HEAD", "PIGLIN_HEAD", "PIGLIN_WALL_HEAD");

    private final String suffix;
    private final Set<String> names;

    CMIMC(String suffix, String... names) {
        this.suffix = suffix;
        this.names = new HashSet<String>(Arrays.asList(names));
    }

    /** Whether the type belongs to this group. */
    public boolean contains(CMIMaterial material) {
        if (material == null)
            return false;
        return suffix != null ? material.name().endsWith(suffix) : names.contains(material.name());
    }
}
