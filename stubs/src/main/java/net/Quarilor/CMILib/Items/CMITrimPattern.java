// Replacement of the maker's library: the patterns of armour trims, by name.
package net.Quarilor.CMILib.Items;

import java.util.Locale;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.trim.TrimPattern;

/**
 * One constant per trim pattern of the game (each comes from a smithing template of the same
 * name); {@link #get()} gives the server's value.
 */
public enum CMITrimPattern {
    SENTRY, DUNE, COAST, WILD, WARD, EYE, VEX, TIDE, SNOUT, RIB, SPIRE, WAYFINDER, SHAPER, SILENCE, RAISER, HOST,
    FLOW, BOLT;

    /** The server's trim pattern of this name; null when the server lacks it. */
    public TrimPattern get() {
        return TrimPattern.get(NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)));
    }
}
