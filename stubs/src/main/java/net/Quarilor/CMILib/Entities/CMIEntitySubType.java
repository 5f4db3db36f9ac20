// Replacement of the maker's library: variants of a kind of creature (a head may be for one variant only).
package net.Quarilor.CMILib.Entities;

/**
 * Variants of a kind of creature that a mob head can be limited to. The heads made here are one a
 * kind, for every variant, so none is named yet.
 */
public enum CMIEntitySubType {
    ;

    /** The variants the entity is of; none are named, so an empty list. */
    public static java.util.List<CMIEntitySubType> getSubTypes(org.bukkit.entity.Entity entity) {
	return new java.util.ArrayList<>();
    }
}
