// Replacement of the maker's library: biome names.
package net.Quarilor.CMILib.Container;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.Biome;

public class CMIBiome {

    private final Biome biome;

    private CMIBiome(Biome biome) {
	this.biome = biome;
    }

    /** The biome by its name, any case, spaces or underscores (e.g. "deep ocean"); null when unknown. */
    public static CMIBiome get(String name) {
	if (name == null)
	    return null;
	String n = name.replace(" ", "_").replace("minecraft:", "");
	for (Biome one : Biome.values())
	    if (one.name().equalsIgnoreCase(n))
		return new CMIBiome(one);
	return null;
    }

    /** The biome's name, e.g. "DEEP_OCEAN". */
    public String getName() {
	return biome.name();
    }

    /** The names of every biome, e.g. "DEEP_OCEAN". */
    public static List<String> values() {
	List<String> result = new ArrayList<>();
	for (Biome one : Biome.values())
	    result.add(one.name());
	return result;
    }

    /** The biome's name, e.g. "DEEP_OCEAN". */
    public static String getBiomeName(Biome biome) {
	return biome == null ? null : biome.name();
    }

    /** A readable name, e.g. "Deep Ocean". */
    public static String getName(Biome biome) {
	return biome == null ? "" : CMIText.everyFirstToUpperCase(biome.name());
    }
}
