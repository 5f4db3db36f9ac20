// Stand-in for the game server API (org.bukkit.potion): the brewed potion kinds.
package org.bukkit.potion;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum PotionType implements Keyed {
    WATER,
    MUNDANE,
    THICK,
    AWKWARD,
    NIGHT_VISION,
    LONG_NIGHT_VISION,
    INVISIBILITY,
    LONG_INVISIBILITY,
    LEAPING,
    LONG_LEAPING,
    STRONG_LEAPING,
    FIRE_RESISTANCE,
    LONG_FIRE_RESISTANCE,
    SWIFTNESS,
    LONG_SWIFTNESS,
    STRONG_SWIFTNESS,
    SLOWNESS,
    LONG_SLOWNESS,
    STRONG_SLOWNESS,
    WATER_BREATHING,
    LONG_WATER_BREATHING,
    HEALING,
    STRONG_HEALING,
    HARMING,
    STRONG_HARMING,
    POISON,
    LONG_POISON,
    STRONG_POISON,
    REGENERATION,
    LONG_REGENERATION,
    STRONG_REGENERATION,
    STRENGTH,
    LONG_STRENGTH,
    STRONG_STRENGTH,
    WEAKNESS,
    LONG_WEAKNESS,
    LUCK,
    TURTLE_MASTER,
    LONG_TURTLE_MASTER,
    STRONG_TURTLE_MASTER,
    SLOW_FALLING,
    LONG_SLOW_FALLING,
    WIND_CHARGED,
    WEAVING,
    OOZING,
    INFESTED;

    private final NamespacedKey key;

    PotionType() {
        this.key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public boolean isUpgradeable() {
        try {
            valueOf("STRONG_" + name());
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public boolean isExtendable() {
        try {
            valueOf("LONG_" + name());
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
