// Replacement of the maker's library: the materials armour trims can be made of, by name.
package net.Quarilor.CMILib.Items;

import java.util.Locale;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.trim.TrimMaterial;

/**
 * One constant per trim material of the game; {@link #get()} gives the server's value.
 */
public enum CMITrimMaterial {
    QUARTZ, IRON, NETHERITE, REDSTONE, COPPER, GOLD, EMERALD, DIAMOND, LAPIS, AMETHYST;

    /** The server's trim material of this name; null when the server lacks it. */
    public TrimMaterial get() {
        return TrimMaterial.get(NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)));
    }
}
