// Stand-in for the game server API (org.bukkit.enchantments): the enchantments of the game.
package org.bukkit.enchantments;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;

/**
 * Concrete here, with each enchantment's data written into its constant; in Bukkit Enchantment is
 * abstract and its values come from the server's registry.
 */
public class Enchantment implements Keyed {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();
    private static final Map<String, Enchantment> BY_NAME = new LinkedHashMap<>();

    public static final Enchantment PROTECTION = register("protection", "PROTECTION_ENVIRONMENTAL", 4, EnchantmentTarget.ARMOR);
    public static final Enchantment FIRE_PROTECTION = register("fire_protection", "PROTECTION_FIRE", 4, EnchantmentTarget.ARMOR);
    public static final Enchantment FEATHER_FALLING = register("feather_falling", "PROTECTION_FALL", 4, EnchantmentTarget.ARMOR_FEET);
    public static final Enchantment BLAST_PROTECTION = register("blast_protection", "PROTECTION_EXPLOSIONS", 4, EnchantmentTarget.ARMOR);
    public static final Enchantment PROJECTILE_PROTECTION = register("projectile_protection", "PROTECTION_PROJECTILE", 4, EnchantmentTarget.ARMOR);
    public static final Enchantment RESPIRATION = register("respiration", "OXYGEN", 3, EnchantmentTarget.ARMOR_HEAD);
    public static final Enchantment AQUA_AFFINITY = register("aqua_affinity", "WATER_WORKER", 1, EnchantmentTarget.ARMOR_HEAD);
    public static final Enchantment THORNS = register("thorns", "THORNS", 3, EnchantmentTarget.ARMOR);
    public static final Enchantment DEPTH_STRIDER = register("depth_strider", "DEPTH_STRIDER", 3, EnchantmentTarget.ARMOR_FEET);
    public static final Enchantment FROST_WALKER = register("frost_walker", "FROST_WALKER", 2, EnchantmentTarget.ARMOR_FEET);
    public static final Enchantment BINDING_CURSE = register("binding_curse", "BINDING_CURSE", 1, EnchantmentTarget.WEARABLE);
    public static final Enchantment SOUL_SPEED = register("soul_speed", "SOUL_SPEED", 3, EnchantmentTarget.ARMOR_FEET);
    public static final Enchantment SWIFT_SNEAK = register("swift_sneak", "SWIFT_SNEAK", 3, EnchantmentTarget.ARMOR_LEGS);
    public static final Enchantment SHARPNESS = register("sharpness", "DAMAGE_ALL", 5, EnchantmentTarget.WEAPON);
    public static final Enchantment SMITE = register("smite", "DAMAGE_UNDEAD", 5, EnchantmentTarget.WEAPON);
    public static final Enchantment BANE_OF_ARTHROPODS = register("bane_of_arthropods", "DAMAGE_ARTHROPODS", 5, EnchantmentTarget.WEAPON);
    public static final Enchantment KNOCKBACK = register("knockback", "KNOCKBACK", 2, EnchantmentTarget.WEAPON);
    public static final Enchantment FIRE_ASPECT = register("fire_aspect", "FIRE_ASPECT", 2, EnchantmentTarget.WEAPON);
    public static final Enchantment LOOTING = register("looting", "LOOT_BONUS_MOBS", 3, EnchantmentTarget.WEAPON);
    public static final Enchantment SWEEPING_EDGE = register("sweeping_edge", "SWEEPING_EDGE", 3, EnchantmentTarget.WEAPON);
    public static final Enchantment EFFICIENCY = register("efficiency", "DIG_SPEED", 5, EnchantmentTarget.TOOL);
    public static final Enchantment SILK_TOUCH = register("silk_touch", "SILK_TOUCH", 1, EnchantmentTarget.TOOL);
    public static final Enchantment UNBREAKING = register("unbreaking", "DURABILITY", 3, EnchantmentTarget.BREAKABLE);
    public static final Enchantment FORTUNE = register("fortune", "LOOT_BONUS_BLOCKS", 3, EnchantmentTarget.TOOL);
    public static final Enchantment POWER = register("power", "ARROW_DAMAGE", 5, EnchantmentTarget.BOW);
    public static final Enchantment PUNCH = register("punch", "ARROW_KNOCKBACK", 2, EnchantmentTarget.BOW);
    public static final Enchantment FLAME = register("flame", "ARROW_FIRE", 1, EnchantmentTarget.BOW);
    public static final Enchantment INFINITY = register("infinity", "ARROW_INFINITE", 1, EnchantmentTarget.BOW);
    public static final Enchantment LUCK_OF_THE_SEA = register("luck_of_the_sea", "LUCK", 3, EnchantmentTarget.FISHING_ROD);
    public static final Enchantment LURE = register("lure", "LURE", 3, EnchantmentTarget.FISHING_ROD);
    public static final Enchantment LOYALTY = register("loyalty", "LOYALTY", 3, EnchantmentTarget.TRIDENT);
    public static final Enchantment IMPALING = register("impaling", "IMPALING", 5, EnchantmentTarget.TRIDENT);
    public static final Enchantment RIPTIDE = register("riptide", "RIPTIDE", 3, EnchantmentTarget.TRIDENT);
    public static final Enchantment CHANNELING = register("channeling", "CHANNELING", 1, EnchantmentTarget.TRIDENT);
    public static final Enchantment MULTISHOT = register("multishot", "MULTISHOT", 1, EnchantmentTarget.CROSSBOW);
    public static final Enchantment QUICK_CHARGE = register("quick_charge", "QUICK_CHARGE", 3, EnchantmentTarget.CROSSBOW);
    public static final Enchantment PIERCING = register("piercing", "PIERCING", 4, EnchantmentTarget.CROSSBOW);
    public static final Enchantment DENSITY = register("density", "DENSITY", 5, EnchantmentTarget.MACE);
    public static final Enchantment BREACH = register("breach", "BREACH", 4, EnchantmentTarget.MACE);
    public static final Enchantment WIND_BURST = register("wind_burst", "WIND_BURST", 3, EnchantmentTarget.MACE);
    public static final Enchantment MENDING = register("mending", "MENDING", 1, EnchantmentTarget.BREAKABLE);
    public static final Enchantment VANISHING_CURSE = register("vanishing_curse", "VANISHING_CURSE", 1, EnchantmentTarget.VANISHABLE);

    /** Pairs that cannot be on one item together. */
    private static final List<Set<Enchantment>> CONFLICTS = List.of(
        Set.of(PROTECTION, FIRE_PROTECTION, BLAST_PROTECTION, PROJECTILE_PROTECTION),
        Set.of(SHARPNESS, SMITE, BANE_OF_ARTHROPODS, DENSITY, BREACH),
        Set.of(SILK_TOUCH, FORTUNE),
        Set.of(DEPTH_STRIDER, FROST_WALKER),
        Set.of(INFINITY, MENDING),
        Set.of(RIPTIDE, LOYALTY),
        Set.of(RIPTIDE, CHANNELING),
        Set.of(MULTISHOT, PIERCING));

    private final NamespacedKey key;
    private final String legacyName;
    private final int maxLevel;
    private final EnchantmentTarget target;

    protected Enchantment(NamespacedKey key, String legacyName, int maxLevel, EnchantmentTarget target) {
        this.key = key;
        this.legacyName = legacyName;
        this.maxLevel = maxLevel;
        this.target = target;
    }

    private static Enchantment register(String key, String legacyName, int maxLevel, EnchantmentTarget target) {
        Enchantment e = new Enchantment(NamespacedKey.minecraft(key), legacyName, maxLevel, target);
        BY_KEY.put(e.key, e);
        BY_NAME.put(legacyName, e);
        return e;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    /** The old enum-style name, e.g. DAMAGE_ALL for sharpness. */
    @Deprecated
    public String getName() {
        return legacyName;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public int getStartLevel() {
        return 1;
    }

    public EnchantmentTarget getItemTarget() {
        return target;
    }

    /**
     * A fixed list of constants here, whereas Bukkit reads treasure status from the game's own
     * enchantment data.
     */
    public boolean isTreasure() {
        return this == MENDING || this == FROST_WALKER || this == SOUL_SPEED || this == SWIFT_SNEAK || this == WIND_BURST || isCursed();
    }

    public boolean isCursed() {
        return this == BINDING_CURSE || this == VANISHING_CURSE;
    }

    /**
     * Checks only the hand-written groups in CONFLICTS; Bukkit asks the game whether the two
     * enchantments are compatible, so the game's own exclusive sets decide there.
     */
    public boolean conflictsWith(Enchantment other) {
        if (other == this)
            return false;
        for (Set<Enchantment> group : CONFLICTS)
            if (group.contains(this) && group.contains(other))
                return true;
        return false;
    }

    public boolean canEnchantItem(ItemStack item) {
        // Decides by this stub's target rules and accepts any book or enchanted book; Bukkit
        // instead asks the game whether the item supports the enchantment.
        return item != null && (target.includes(item.getType()) || item.getType() == org.bukkit.Material.BOOK || item.getType() == org.bukkit.Material.ENCHANTED_BOOK);
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + ", " + legacyName + "]";
    }

    public static Enchantment getByKey(NamespacedKey key) {
        return key == null ? null : BY_KEY.get(key);
    }

    /** By old enum-style name (DAMAGE_ALL) or by key name (sharpness), ignoring case. */
    @Deprecated
    public static Enchantment getByName(String name) {
        if (name == null)
            return null;
        Enchantment e = BY_NAME.get(name.toUpperCase(Locale.ROOT));
        if (e == null) {
            NamespacedKey key = NamespacedKey.fromString(name.toLowerCase(Locale.ROOT));
            if (key != null)
                e = BY_KEY.get(key);
        }
        return e;
    }

    public static Enchantment[] values() {
        return new ArrayList<>(BY_KEY.values()).toArray(new Enchantment[0]);
    }
}
