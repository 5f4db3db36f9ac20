// Replacement of the maker's library: attribute kinds an item modifier can change.
package net.Quarilor.CMILib.Attributes;

import java.util.Locale;

public enum AttributeType {
    MaxHealth("generic.max_health"), FollowRange("generic.follow_range"), KnockbackResistance("generic.knockback_resistance"),
    MovementSpeed("generic.movement_speed"), AttackDamage("generic.attack_damage"), AttackSpeed("generic.attack_speed"),
    AttackKnockback("generic.attack_knockback"), Armor("generic.armor"), ArmorToughness("generic.armor_toughness"),
    Luck("generic.luck"), Scale("generic.scale");

    private final String fullName;

    AttributeType(String fullName) {
        this.fullName = fullName;
    }

    /** Game name, e.g. "generic.max_health". */
    public String getFullName() {
        return fullName;
    }

    /** Short name as written in commands, e.g. "maxhealth". */
    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Name of the server's attribute constant, e.g. GENERIC_MAX_HEALTH. */
    public String getBukkitName() {
        return fullName.replace('.', '_').toUpperCase(Locale.ROOT);
    }

    /** Kind by short or game name, ignoring case and underscores; null when unknown. */
    public static AttributeType get(String name) {
        if (name == null)
            return null;
        String n = name.replace("_", "").replace("-", "").toLowerCase(Locale.ROOT);
        for (AttributeType one : values()) {
            if (one.getName().equals(n) || one.fullName.replace("_", "").equals(n) || one.fullName.replace("_", "").endsWith("." + n))
                return one;
        }
        return null;
    }
}
