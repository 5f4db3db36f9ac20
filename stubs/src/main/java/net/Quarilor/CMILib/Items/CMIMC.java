// Replacement of the maker's library: groups of item/block types (material criteria).
package net.Quarilor.CMILib.Items;

/**
 * A group of types, told by name: {@link #LEAVES} holds every *_LEAVES type.
 */
public enum CMIMC {
    LEAVES("_LEAVES");

    private final String suffix;

    CMIMC(String suffix) {
        this.suffix = suffix;
    }

    /** Whether the type belongs to this group. */
    public boolean contains(CMIMaterial material) {
        return material != null && material.name().endsWith(suffix);
    }
}
