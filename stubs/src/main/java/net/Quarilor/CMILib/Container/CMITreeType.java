// Replacement of the maker's library: kinds of trees by readable names.
package net.Quarilor.CMILib.Container;

import org.bukkit.TreeType;

/**
 * The trees the game can grow, each under a readable name ("Big Oak" for BIG_TREE). Look-ups take
 * the readable name or the server's name, any case, spaces or underscores.
 */
public enum CMITreeType {
    Tree(TreeType.TREE, "Oak"),
    BigTree(TreeType.BIG_TREE, "Big Oak"),
    Redwood(TreeType.REDWOOD, "Spruce"),
    TallRedwood(TreeType.TALL_REDWOOD, "Tall Spruce"),
    MegaRedwood(TreeType.MEGA_REDWOOD, "Mega Spruce"),
    MegaPine(TreeType.MEGA_PINE, "Mega Pine"),
    Birch(TreeType.BIRCH, "Birch"),
    TallBirch(TreeType.TALL_BIRCH, "Tall Birch"),
    Jungle(TreeType.JUNGLE, "Jungle"),
    SmallJungle(TreeType.SMALL_JUNGLE, "Small Jungle"),
    CocoaTree(TreeType.COCOA_TREE, "Cocoa Tree"),
    JungleBush(TreeType.JUNGLE_BUSH, "Jungle Bush"),
    RedMushroom(TreeType.RED_MUSHROOM, "Red Mushroom"),
    BrownMushroom(TreeType.BROWN_MUSHROOM, "Brown Mushroom"),
    Swamp(TreeType.SWAMP, "Swamp"),
    Acacia(TreeType.ACACIA, "Acacia"),
    DarkOak(TreeType.DARK_OAK, "Dark Oak"),
    ChorusPlant(TreeType.CHORUS_PLANT, "Chorus Plant"),
    CrimsonFungus(TreeType.CRIMSON_FUNGUS, "Crimson Fungus"),
    WarpedFungus(TreeType.WARPED_FUNGUS, "Warped Fungus"),
    Azalea(TreeType.AZALEA, "Azalea"),
    Mangrove(TreeType.MANGROVE, "Mangrove"),
    TallMangrove(TreeType.TALL_MANGROVE, "Tall Mangrove"),
    Cherry(TreeType.CHERRY, "Cherry");

    private final TreeType type;
    private final String name;

    CMITreeType(TreeType type, String name) {
	this.type = type;
	this.name = name;
    }

    public TreeType getType() {
	return type;
    }

    public String getName() {
	return name;
    }

    private static String simple(String text) {
	return text.replace("_", "").replace(" ", "").toLowerCase(java.util.Locale.ROOT);
    }

    /** The kind by name; null when none fits. */
    public static CMITreeType getType(String name) {
	if (name == null)
	    return null;
	String n = simple(name);
	for (CMITreeType one : values())
	    if (simple(one.name).equals(n) || simple(one.name()).equals(n) || simple(one.type.name()).equals(n))
		return one;
	return null;
    }
}
