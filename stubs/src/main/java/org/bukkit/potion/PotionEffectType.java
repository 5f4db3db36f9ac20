// Stand-in for the game server API (org.bukkit.potion): the kinds of potion effects.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public class PotionEffectType implements Keyed {
    private static final Map<NamespacedKey, PotionEffectType> BY_KEY = new LinkedHashMap<>();
    private static final Map<String, PotionEffectType> BY_NAME = new LinkedHashMap<>();
    private static final Map<Integer, PotionEffectType> BY_ID = new LinkedHashMap<>();

    public static final PotionEffectType SPEED = register(1, "speed", "SPEED", false);
    public static final PotionEffectType SLOWNESS = register(2, "slowness", "SLOW", false);
    public static final PotionEffectType HASTE = register(3, "haste", "FAST_DIGGING", false);
    public static final PotionEffectType MINING_FATIGUE = register(4, "mining_fatigue", "SLOW_DIGGING", false);
    public static final PotionEffectType STRENGTH = register(5, "strength", "INCREASE_DAMAGE", false);
    public static final PotionEffectType INSTANT_HEALTH = register(6, "instant_health", "HEAL", true);
    public static final PotionEffectType INSTANT_DAMAGE = register(7, "instant_damage", "HARM", true);
    public static final PotionEffectType JUMP_BOOST = register(8, "jump_boost", "JUMP", false);
    public static final PotionEffectType NAUSEA = register(9, "nausea", "CONFUSION", false);
    public static final PotionEffectType REGENERATION = register(10, "regeneration", "REGENERATION", false);
    public static final PotionEffectType RESISTANCE = register(11, "resistance", "DAMAGE_RESISTANCE", false);
    public static final PotionEffectType FIRE_RESISTANCE = register(12, "fire_resistance", "FIRE_RESISTANCE", false);
    public static final PotionEffectType WATER_BREATHING = register(13, "water_breathing", "WATER_BREATHING", false);
    public static final PotionEffectType INVISIBILITY = register(14, "invisibility", "INVISIBILITY", false);
    public static final PotionEffectType BLINDNESS = register(15, "blindness", "BLINDNESS", false);
    public static final PotionEffectType NIGHT_VISION = register(16, "night_vision", "NIGHT_VISION", false);
    public static final PotionEffectType HUNGER = register(17, "hunger", "HUNGER", false);
    public static final PotionEffectType WEAKNESS = register(18, "weakness", "WEAKNESS", false);
    public static final PotionEffectType POISON = register(19, "poison", "POISON", false);
    public static final PotionEffectType WITHER = register(20, "wither", "WITHER", false);
    public static final PotionEffectType HEALTH_BOOST = register(21, "health_boost", "HEALTH_BOOST", false);
    public static final PotionEffectType ABSORPTION = register(22, "absorption", "ABSORPTION", false);
    public static final PotionEffectType SATURATION = register(23, "saturation", "SATURATION", true);
    public static final PotionEffectType GLOWING = register(24, "glowing", "GLOWING", false);
    public static final PotionEffectType LEVITATION = register(25, "levitation", "LEVITATION", false);
    public static final PotionEffectType LUCK = register(26, "luck", "LUCK", false);
    public static final PotionEffectType UNLUCK = register(27, "unluck", "UNLUCK", false);
    public static final PotionEffectType SLOW_FALLING = register(28, "slow_falling", "SLOW_FALLING", false);
    public static final PotionEffectType CONDUIT_POWER = register(29, "conduit_power", "CONDUIT_POWER", false);
    public static final PotionEffectType DOLPHINS_GRACE = register(30, "dolphins_grace", "DOLPHINS_GRACE", false);
    public static final PotionEffectType BAD_OMEN = register(31, "bad_omen", "BAD_OMEN", false);
    public static final PotionEffectType HERO_OF_THE_VILLAGE = register(32, "hero_of_the_village", "HERO_OF_THE_VILLAGE", false);
    public static final PotionEffectType DARKNESS = register(33, "darkness", "DARKNESS", false);
    public static final PotionEffectType TRIAL_OMEN = register(34, "trial_omen", "TRIAL_OMEN", false);
    public static final PotionEffectType RAID_OMEN = register(35, "raid_omen", "RAID_OMEN", false);
    public static final PotionEffectType WIND_CHARGED = register(36, "wind_charged", "WIND_CHARGED", false);
    public static final PotionEffectType WEAVING = register(37, "weaving", "WEAVING", false);
    public static final PotionEffectType OOZING = register(38, "oozing", "OOZING", false);
    public static final PotionEffectType INFESTED = register(39, "infested", "INFESTED", false);

    private final int id;
    private final NamespacedKey key;
    private final String legacyName;
    private final boolean instant;

    protected PotionEffectType(int id, NamespacedKey key, String legacyName, boolean instant) {
        this.id = id;
        this.key = key;
        this.legacyName = legacyName;
        this.instant = instant;
    }

    private static PotionEffectType register(int id, String key, String legacyName, boolean instant) {
        PotionEffectType t = new PotionEffectType(id, NamespacedKey.minecraft(key), legacyName, instant);
        BY_KEY.put(t.key, t);
        BY_NAME.put(legacyName, t);
        BY_NAME.putIfAbsent(key.toUpperCase(Locale.ROOT), t);
        BY_ID.put(id, t);
        return t;
    }

    public PotionEffect createEffect(int duration, int amplifier) {
        return new PotionEffect(this, isInstant() ? 1 : duration, amplifier);
    }

    public boolean isInstant() {
        return instant;
    }

    @Deprecated
    public int getId() {
        return id;
    }

    /** The old name, e.g. INCREASE_DAMAGE for strength. */
    @Deprecated
    public String getName() {
        return legacyName;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "PotionEffectType[" + id + ", " + legacyName + "]";
    }

    public static PotionEffectType getByKey(NamespacedKey key) {
        // A null key gives null here; Bukkit rejects it with IllegalArgumentException.
        return key == null ? null : BY_KEY.get(key);
    }

    @Deprecated
    public static PotionEffectType getById(int id) {
        return BY_ID.get(id);
    }

    /** By old name (INCREASE_DAMAGE) or key name (strength), ignoring case. */
    @Deprecated
    public static PotionEffectType getByName(String name) {
        // A null name gives null here; Bukkit rejects it with IllegalArgumentException.
        if (name == null)
            return null;
        String n = name.toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:"))
            n = n.substring(10);
        return BY_NAME.get(n);
    }

    public static PotionEffectType[] values() {
        return BY_KEY.values().toArray(new PotionEffectType[0]);
    }
}
