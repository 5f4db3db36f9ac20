// Replacement of the maker's library: entity kinds by name, mapped onto org.bukkit.entity.EntityType.
package net.Quarilor.CMILib.Entities;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

import net.Quarilor.CMILib.Items.CMIMaterial;

/**
 * One constant per entity kind the server knows (same names as {@link EntityType}).
 */
public enum CMIEntityType {
    ITEM, EXPERIENCE_ORB, AREA_EFFECT_CLOUD, EGG, LEASH_KNOT, PAINTING, ARROW, SNOWBALL, FIREBALL, SMALL_FIREBALL,
    ENDER_PEARL, EYE_OF_ENDER, POTION, EXPERIENCE_BOTTLE, ITEM_FRAME, WITHER_SKULL, TNT, FALLING_BLOCK,
    FIREWORK_ROCKET, SPECTRAL_ARROW, SHULKER_BULLET, DRAGON_FIREBALL, ARMOR_STAND, EVOKER_FANGS,
    COMMAND_BLOCK_MINECART, MINECART, CHEST_MINECART, FURNACE_MINECART, TNT_MINECART, HOPPER_MINECART,
    SPAWNER_MINECART, LLAMA_SPIT, END_CRYSTAL, TRIDENT, GLOW_ITEM_FRAME, MARKER, BLOCK_DISPLAY, INTERACTION,
    ITEM_DISPLAY, TEXT_DISPLAY, WIND_CHARGE, BREEZE_WIND_CHARGE, OMINOUS_ITEM_SPAWNER, BOAT, CHEST_BOAT,
    FISHING_BOBBER, LIGHTNING_BOLT, ELDER_GUARDIAN, WITHER_SKELETON, STRAY, HUSK, ZOMBIE_VILLAGER, SKELETON_HORSE,
    ZOMBIE_HORSE, DONKEY, MULE, EVOKER, VEX, VINDICATOR, ILLUSIONER, CREEPER, SKELETON, SPIDER, GIANT, ZOMBIE, SLIME,
    GHAST, ZOMBIFIED_PIGLIN, ENDERMAN, CAVE_SPIDER, SILVERFISH, BLAZE, MAGMA_CUBE, ENDER_DRAGON, WITHER, BAT, WITCH,
    ENDERMITE, GUARDIAN, SHULKER, PIG, SHEEP, COW, CHICKEN, SQUID, WOLF, MOOSHROOM, SNOW_GOLEM, OCELOT, IRON_GOLEM,
    HORSE, RABBIT, POLAR_BEAR, LLAMA, PARROT, VILLAGER, TURTLE, PHANTOM, COD, SALMON, PUFFERFISH, TROPICAL_FISH,
    DROWNED, DOLPHIN, CAT, PANDA, PILLAGER, RAVAGER, TRADER_LLAMA, WANDERING_TRADER, FOX, BEE, HOGLIN, PIGLIN, STRIDER,
    ZOGLIN, PIGLIN_BRUTE, AXOLOTL, GLOW_SQUID, GOAT, ALLAY, FROG, TADPOLE, WARDEN, CAMEL, SNIFFER, BREEZE, ARMADILLO,
    BOGGED, PLAYER, UNKNOWN;

    private static final Map<String, CMIEntityType> BY_NAME = new HashMap<>();

    static {
        for (CMIEntityType one : values())
            BY_NAME.put(one.name(), one);
    }

    private EntityType type;
    private boolean typeLooked = false;

    /** The server's entity kind; null when the server lacks it. */
    public EntityType getType() {
        if (!typeLooked) {
            try {
                type = EntityType.valueOf(name());
            } catch (IllegalArgumentException e) {
                type = null;
            }
            typeLooked = true;
        }
        return type;
    }

    /** Readable name, e.g. "Cave Spider". */
    public String getName() {
        return CMIMaterial.readable(name());
    }

    /** Readable name, e.g. "Cave Spider". */
    public String getTranslatedName() {
        return CMIMaterial.readable(name());
    }

    /** The constant of a server entity kind; null when there is none. */
    public static CMIEntityType getByType(EntityType type) {
        return type == null ? null : BY_NAME.get(type.name().toUpperCase(Locale.ROOT));
    }

    /** The kind of the entity; null for null or an unknown kind. */
    public static CMIEntityType get(Entity entity) {
        return entity == null ? null : getByType(entity.getType());
    }
}
