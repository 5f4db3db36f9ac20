// Stand-in for the game server API (org.bukkit.attribute): the attributes of living entities, with the game's defaults.
package org.bukkit.attribute;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum Attribute implements Keyed {
    GENERIC_MAX_HEALTH("generic.max_health", 20.0),
    GENERIC_FOLLOW_RANGE("generic.follow_range", 32.0),
    GENERIC_KNOCKBACK_RESISTANCE("generic.knockback_resistance", 0.0),
    GENERIC_MOVEMENT_SPEED("generic.movement_speed", 0.7),
    GENERIC_FLYING_SPEED("generic.flying_speed", 0.4),
    GENERIC_ATTACK_DAMAGE("generic.attack_damage", 2.0),
    GENERIC_ATTACK_KNOCKBACK("generic.attack_knockback", 0.0),
    GENERIC_ATTACK_SPEED("generic.attack_speed", 4.0),
    GENERIC_ARMOR("generic.armor", 0.0),
    GENERIC_ARMOR_TOUGHNESS("generic.armor_toughness", 0.0),
    GENERIC_FALL_DAMAGE_MULTIPLIER("generic.fall_damage_multiplier", 1.0),
    GENERIC_LUCK("generic.luck", 0.0),
    GENERIC_MAX_ABSORPTION("generic.max_absorption", 0.0),
    GENERIC_SAFE_FALL_DISTANCE("generic.safe_fall_distance", 3.0),
    GENERIC_SCALE("generic.scale", 1.0),
    GENERIC_STEP_HEIGHT("generic.step_height", 0.6),
    GENERIC_GRAVITY("generic.gravity", 0.08),
    GENERIC_JUMP_STRENGTH("generic.jump_strength", 0.42),
    GENERIC_BURNING_TIME("generic.burning_time", 1.0),
    GENERIC_EXPLOSION_KNOCKBACK_RESISTANCE("generic.explosion_knockback_resistance", 0.0),
    GENERIC_MOVEMENT_EFFICIENCY("generic.movement_efficiency", 0.0),
    GENERIC_OXYGEN_BONUS("generic.oxygen_bonus", 0.0),
    GENERIC_WATER_MOVEMENT_EFFICIENCY("generic.water_movement_efficiency", 0.0),
    PLAYER_BLOCK_INTERACTION_RANGE("player.block_interaction_range", 4.5),
    PLAYER_ENTITY_INTERACTION_RANGE("player.entity_interaction_range", 3.0),
    PLAYER_BLOCK_BREAK_SPEED("player.block_break_speed", 1.0),
    PLAYER_MINING_EFFICIENCY("player.mining_efficiency", 0.0),
    PLAYER_SNEAKING_SPEED("player.sneaking_speed", 0.3),
    PLAYER_SUBMERGED_MINING_SPEED("player.submerged_mining_speed", 0.2),
    PLAYER_SWEEPING_DAMAGE_RATIO("player.sweeping_damage_ratio", 0.0),
    ZOMBIE_SPAWN_REINFORCEMENTS("zombie.spawn_reinforcements", 0.0);

    private final NamespacedKey key;
    /**
     * Bukkit's Attribute has no default value or getDefaultValue, only AttributeInstance does, so
     * calls to this getter compile against this stub alone.
     */
    private final double defaultValue;

    Attribute(String key, double defaultValue) {
        this.key = NamespacedKey.minecraft(key);
        this.defaultValue = defaultValue;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    /** The base value an entity gets when nothing else sets it (for players: movement speed 0.1). */
    public double getDefaultValue() {
        return defaultValue;
    }
}
