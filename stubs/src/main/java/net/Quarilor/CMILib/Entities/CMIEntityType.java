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

    /** The readable name of a server entity kind, e.g. "Cave Spider"; its own name when the kind is unknown. */
    public static String getRealNameByType(EntityType type) {
        if (type == null)
            return "";
        CMIEntityType one = getByType(type);
        return one == null ? CMIMaterial.readable(type.name()) : one.getName();
    }

    /** The kind of the entity; null for null or an unknown kind. */
    public static CMIEntityType get(Entity entity) {
        return entity == null ? null : getByType(entity.getType());
    }

    /** The constant of a server entity kind; null when there is none. */
    public static CMIEntityType get(EntityType type) {
        return getByType(type);
    }

    /**
     * The heads of this kind by key (the kind's name): one a kind of living creature, none for other
     * kinds. Kept in name order.
     */
    public java.util.LinkedHashMap<String, MobHeadInfo> getHeadTexturesMap() {
        java.util.LinkedHashMap<String, MobHeadInfo> map = new java.util.LinkedHashMap<String, MobHeadInfo>();
        EntityType type = getType();
        if (type != null && type.isAlive())
            map.put(name().toLowerCase(Locale.ROOT), new MobHeadInfo());
        return map;
    }

    /**
     * The head of the given number (1 for the first; null or a number out of range gives the
     * first); null when this kind has no head.
     */
    public org.bukkit.inventory.ItemStack getHead(Integer number) {
        java.util.List<String> keys = new java.util.ArrayList<String>(getHeadTexturesMap().keySet());
        if (keys.isEmpty())
            return null;
        int index = number == null || number < 1 || number > keys.size() ? 0 : number - 1;
        return getHead(keys.get(index));
    }

    /**
     * The head of the key: the game's own head block for kinds that have one (zombie, skeleton,
     * creeper ...), otherwise a player head named after the kind. Null for an unknown key.
     */
    public org.bukkit.inventory.ItemStack getHead(String key) {
        if (key == null || !getHeadTexturesMap().containsKey(key.toLowerCase(Locale.ROOT)))
            return null;
        String block;
        switch (this) {
        case ZOMBIE:
            block = "ZOMBIE_HEAD";
            break;
        case SKELETON:
            block = "SKELETON_SKULL";
            break;
        case WITHER_SKELETON:
            block = "WITHER_SKELETON_SKULL";
            break;
        case CREEPER:
            block = "CREEPER_HEAD";
            break;
        case ENDER_DRAGON:
            block = "DRAGON_HEAD";
            break;
        case PIGLIN:
            block = "PIGLIN_HEAD";
            break;
        default:
            block = null;
            break;
        }
        org.bukkit.Material m = block == null ? null : org.bukkit.Material.getMaterial(block);
        if (m != null)
            return new org.bukkit.inventory.ItemStack(m);
        org.bukkit.inventory.ItemStack head = new org.bukkit.inventory.ItemStack(org.bukkit.Material.PLAYER_HEAD);
        org.bukkit.inventory.meta.ItemMeta meta = head.getItemMeta();
        meta.setDisplayName(net.Quarilor.CMILib.Colors.CMIChatColor.translate("&e" + getName() + " Head"));
        head.setItemMeta(meta);
        return head;
    }

    /** The kind by its name in any case, spaces, dashes or underscores alike ("cave spider"); null when unknown. */
    public static CMIEntityType get(String name) {
        if (name == null)
            return null;
        String key = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        CMIEntityType one = BY_NAME.get(key);
        if (one != null)
            return one;
        for (CMIEntityType type : values()) {
            if (type.name().replace("_", "").equals(key.replace("_", "")))
                return type;
        }
        return null;
    }
}
