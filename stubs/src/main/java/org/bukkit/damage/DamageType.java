// Stand-in for the game server API (org.bukkit.damage): the kinds of damage the game knows.
package org.bukkit.damage;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * A final class with a fixed set of constants here; in Bukkit DamageType is an interface whose
 * values come from the server's registry, and it also offers damage scaling, exhaustion and
 * death-message data that this stub lacks.
 */
public final class DamageType implements Keyed {
    private static final Map<NamespacedKey, DamageType> BY_KEY = new LinkedHashMap<>();

    public static final DamageType IN_FIRE = register("in_fire");
    public static final DamageType CAMPFIRE = register("campfire");
    public static final DamageType LIGHTNING_BOLT = register("lightning_bolt");
    public static final DamageType ON_FIRE = register("on_fire");
    public static final DamageType LAVA = register("lava");
    public static final DamageType HOT_FLOOR = register("hot_floor");
    public static final DamageType IN_WALL = register("in_wall");
    public static final DamageType CRAMMING = register("cramming");
    public static final DamageType DROWN = register("drown");
    public static final DamageType STARVE = register("starve");
    public static final DamageType CACTUS = register("cactus");
    public static final DamageType FALL = register("fall");
    public static final DamageType FLY_INTO_WALL = register("fly_into_wall");
    public static final DamageType OUT_OF_WORLD = register("out_of_world");
    public static final DamageType GENERIC = register("generic");
    public static final DamageType MAGIC = register("magic");
    public static final DamageType WITHER = register("wither");
    public static final DamageType DRAGON_BREATH = register("dragon_breath");
    public static final DamageType DRY_OUT = register("dry_out");
    public static final DamageType SWEET_BERRY_BUSH = register("sweet_berry_bush");
    public static final DamageType FREEZE = register("freeze");
    public static final DamageType STALAGMITE = register("stalagmite");
    public static final DamageType FALLING_BLOCK = register("falling_block");
    public static final DamageType FALLING_ANVIL = register("falling_anvil");
    public static final DamageType FALLING_STALACTITE = register("falling_stalactite");
    public static final DamageType STING = register("sting");
    public static final DamageType MOB_ATTACK = register("mob_attack");
    public static final DamageType MOB_ATTACK_NO_AGGRO = register("mob_attack_no_aggro");
    public static final DamageType PLAYER_ATTACK = register("player_attack");
    public static final DamageType ARROW = register("arrow");
    public static final DamageType TRIDENT = register("trident");
    public static final DamageType MOB_PROJECTILE = register("mob_projectile");
    public static final DamageType SPIT = register("spit");
    public static final DamageType FIREWORKS = register("fireworks");
    public static final DamageType FIREBALL = register("fireball");
    public static final DamageType UNATTRIBUTED_FIREBALL = register("unattributed_fireball");
    public static final DamageType WITHER_SKULL = register("wither_skull");
    public static final DamageType THROWN = register("thrown");
    public static final DamageType INDIRECT_MAGIC = register("indirect_magic");
    public static final DamageType THORNS = register("thorns");
    public static final DamageType EXPLOSION = register("explosion");
    public static final DamageType PLAYER_EXPLOSION = register("player_explosion");
    public static final DamageType SONIC_BOOM = register("sonic_boom");
    public static final DamageType BAD_RESPAWN_POINT = register("bad_respawn_point");
    public static final DamageType OUTSIDE_BORDER = register("outside_border");
    public static final DamageType GENERIC_KILL = register("generic_kill");
    public static final DamageType WIND_CHARGE = register("wind_charge");
    public static final DamageType MACE_SMASH = register("mace_smash");

    private final NamespacedKey key;

    private DamageType(NamespacedKey key) {
        this.key = key;
    }

    private static DamageType register(String key) {
        DamageType t = new DamageType(NamespacedKey.minecraft(key));
        BY_KEY.put(t.key, t);
        return t;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    /** The game's translation key part, e.g. "generic". */
    public String getTranslationKey() {
        // Gives the key's path, such as in_fire; Bukkit gives the game's message id, which for
        // vanilla types is often camel case, such as inFire.
        return key.getKey();
    }

    public static DamageType getByKey(NamespacedKey key) {
        return BY_KEY.get(key);
    }

    @Override
    public String toString() {
        return "DamageType[" + key + "]";
    }
}
