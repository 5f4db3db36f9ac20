// Stand-in for the game server API (org.bukkit.inventory.meta.trim): the materials armour trims are made of.
package org.bukkit.inventory.meta.trim;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class TrimMaterial implements Keyed {
    /**
     * Only the ten constants below are known in this stub, unlike Bukkit, where trim materials
     * come from the server's registry and data packs can add more.
     */
    private static final Map<NamespacedKey, TrimMaterial> BY_KEY = new LinkedHashMap<>();

    public static final TrimMaterial QUARTZ = register("quartz");
    public static final TrimMaterial IRON = register("iron");
    public static final TrimMaterial NETHERITE = register("netherite");
    public static final TrimMaterial REDSTONE = register("redstone");
    public static final TrimMaterial COPPER = register("copper");
    public static final TrimMaterial GOLD = register("gold");
    public static final TrimMaterial EMERALD = register("emerald");
    public static final TrimMaterial DIAMOND = register("diamond");
    public static final TrimMaterial LAPIS = register("lapis");
    public static final TrimMaterial AMETHYST = register("amethyst");

    private final NamespacedKey key;

    private TrimMaterial(NamespacedKey key) {
        this.key = key;
    }

    private static TrimMaterial register(String key) {
        TrimMaterial t = new TrimMaterial(NamespacedKey.minecraft(key));
        BY_KEY.put(t.key, t);
        return t;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    /** The known value for the key, or null. */
    public static TrimMaterial get(NamespacedKey key) {
        return BY_KEY.get(key);
    }

    public static Collection<TrimMaterial> values() {
        return BY_KEY.values();
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
