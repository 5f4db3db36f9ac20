// Stand-in for the game server API (org.bukkit.inventory.meta.trim): the patterns of armour trims.
package org.bukkit.inventory.meta.trim;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class TrimPattern implements Keyed {
    /**
     * Only the constants below are known in this stub, unlike Bukkit, where trim patterns come
     * from the server's registry and data packs can add more.
     */
    private static final Map<NamespacedKey, TrimPattern> BY_KEY = new LinkedHashMap<>();

    public static final TrimPattern SENTRY = register("sentry");
    public static final TrimPattern DUNE = register("dune");
    public static final TrimPattern COAST = register("coast");
    public static final TrimPattern WILD = register("wild");
    public static final TrimPattern WARD = register("ward");
    public static final TrimPattern EYE = register("eye");
    public static final TrimPattern VEX = register("vex");
    public static final TrimPattern TIDE = register("tide");
    public static final TrimPattern SNOUT = register("snout");
    public static final TrimPattern RIB = register("rib");
    public static final TrimPattern SPIRE = register("spire");
    public static final TrimPattern WAYFINDER = register("wayfinder");
    public static final TrimPattern SHAPER = register("shaper");
    public static final TrimPattern SILENCE = register("silence");
    public static final TrimPattern RAISER = register("raiser");
    public static final TrimPattern HOST = register("host");
    public static final TrimPattern FLOW = register("flow");
    public static final TrimPattern BOLT = register("bolt");

    private final NamespacedKey key;

    private TrimPattern(NamespacedKey key) {
        this.key = key;
    }

    private static TrimPattern register(String key) {
        TrimPattern t = new TrimPattern(NamespacedKey.minecraft(key));
        BY_KEY.put(t.key, t);
        return t;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    /** The known value for the key, or null. */
    public static TrimPattern get(NamespacedKey key) {
        return BY_KEY.get(key);
    }

    public static Collection<TrimPattern> values() {
        return BY_KEY.values();
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
