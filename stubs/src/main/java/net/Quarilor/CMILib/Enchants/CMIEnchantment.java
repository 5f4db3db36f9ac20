// Replacement of the maker's library: enchantment lookup by name or alias.
package net.Quarilor.CMILib.Enchants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;

import net.Quarilor.CMILib.Items.CMIMaterial;

/**
 * One enchantment with its names. Names match ignoring case, spaces, dashes, underscores and a
 * "minecraft:" prefix; both the game key (sharpness) and the older server name (damage_all) work.
 */
public class CMIEnchantment {

    /** Game key and older server name of the enchantments whose names changed. */
    private static final String[][] OLD_NAMES = {
        { "protection", "protection_environmental" }, { "fire_protection", "protection_fire" },
        { "feather_falling", "protection_fall" }, { "blast_protection", "protection_explosions" },
        { "projectile_protection", "protection_projectile" }, { "respiration", "oxygen" },
        { "aqua_affinity", "water_worker" }, { "sharpness", "damage_all" }, { "smite", "damage_undead" },
        { "bane_of_arthropods", "damage_arthropods" }, { "looting", "loot_bonus_mobs" },
        { "efficiency", "dig_speed" }, { "unbreaking", "durability" }, { "fortune", "loot_bonus_blocks" },
        { "power", "arrow_damage" }, { "punch", "arrow_knockback" }, { "flame", "arrow_fire" },
        { "infinity", "arrow_infinite" }, { "luck_of_the_sea", "luck" }, { "sweeping_edge", "sweeping" } };

    private static final Map<String, CMIEnchantment> BY_KEY = new HashMap<String, CMIEnchantment>();

    private final String keyName;
    private final List<String> names = new ArrayList<String>();

    private CMIEnchantment(Enchantment enchantment) {
        this.keyName = getKeyName(enchantment);
        addName(keyName);
        addName(enchantment.getName());
        for (String[] one : OLD_NAMES) {
            if (simplify(one[0]).equals(simplify(keyName)) || simplify(one[1]).equals(simplify(keyName))) {
                addName(one[0]);
                addName(one[1]);
            }
        }
    }

    private void addName(String name) {
        if (name == null)
            return;
        String s = simplify(name);
        if (!names.contains(s))
            names.add(s);
    }

    private static String simplify(String name) {
        String n = name.toLowerCase(Locale.ROOT).trim();
        if (n.startsWith("minecraft:"))
            n = n.substring("minecraft:".length());
        return n.replace("_", "").replace(" ", "").replace("-", "");
    }

    /** Every enchantment the server has registered. */
    public static Enchantment[] values() {
        List<Enchantment> list = new ArrayList<Enchantment>();
        for (Enchantment one : Enchantment.values()) {
            if (one != null)
                list.add(one);
        }
        return list.toArray(new Enchantment[0]);
    }

    /** Whether the server has the enchantment registered (a disabled one is taken out). */
    public static boolean isEnabled(Enchantment enchantment) {
        if (enchantment == null)
            return false;
        for (Enchantment one : Enchantment.values()) {
            if (one != null && one.getKey().equals(enchantment.getKey()))
                return true;
        }
        return false;
    }

    /** The enchantment with this name or alias, or null. */
    public static Enchantment get(String name) {
        if (name == null || name.trim().isEmpty())
            return null;
        String s = simplify(name);
        for (Enchantment one : values()) {
            CMIEnchantment ce = get(one);
            if (ce != null && ce.names.contains(s))
                return one;
        }
        return null;
    }

    /** The wrapper of the enchantment; null for null. */
    public static CMIEnchantment get(Enchantment enchantment) {
        if (enchantment == null)
            return null;
        synchronized (BY_KEY) {
            return BY_KEY.computeIfAbsent(getKeyName(enchantment), k -> new CMIEnchantment(enchantment));
        }
    }

    /** The game key without namespace, e.g. "fire_aspect"; null for null. */
    public static String getKeyName(Enchantment enchantment) {
        if (enchantment == null)
            return null;
        return enchantment.getKey().getKey().toLowerCase(Locale.ROOT);
    }

    /** The name used in permissions and lists: the game key; null for null. */
    public static String getName(Enchantment enchantment) {
        return getKeyName(enchantment);
    }

    /** Readable name, e.g. "Fire Aspect"; null for null. */
    public static String getTranslatedName(Enchantment enchantment) {
        if (enchantment == null)
            return null;
        return CMIMaterial.readable(getKeyName(enchantment));
    }

    public String getKeyName() {
        return keyName;
    }
}
