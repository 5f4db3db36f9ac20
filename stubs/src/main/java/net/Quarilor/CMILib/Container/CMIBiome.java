// Replacement of the maker's library: biome names.
package net.Quarilor.CMILib.Container;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.Biome;

public class CMIBiome {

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
