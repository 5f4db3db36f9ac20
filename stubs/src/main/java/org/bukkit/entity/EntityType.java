// Stand-in for the game server API (org.bukkit.entity): the kinds of entities.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * Each constant's alive flag is given by hand here, whereas Bukkit works out isAlive from whether
 * the type's class is a LivingEntity; so ARMOR_STAND reports false here although an armor stand is
 * a LivingEntity in Bukkit.
 */
public enum EntityType implements Keyed {
    ITEM("item", Entity.class, false, true),
    EXPERIENCE_ORB("experience_orb", Entity.class, false, true),
    AREA_EFFECT_CLOUD("area_effect_cloud", Entity.class, false, true),
    EGG("egg", Entity.class, false, true),
    LEASH_KNOT("leash_knot", Entity.class, false, true),
    PAINTING("painting", Entity.class, false, true),
    ARROW("arrow", Entity.class, false, true),
    SNOWBALL("snowball", Entity.class, false, true),
    FIREBALL("fireball", Entity.class, false, true),
    SMALL_FIREBALL("small_fireball", Entity.class, false, true),
    ENDER_PEARL("ender_pearl", Entity.class, false, true),
    EYE_OF_ENDER("eye_of_ender", Entity.class, false, true),
    POTION("potion", Entity.class, false, true),
    EXPERIENCE_BOTTLE("experience_bottle", Entity.class, false, true),
    ITEM_FRAME("item_frame", Entity.class, false, true),
    WITHER_SKULL("wither_skull", Entity.class, false, true),
    TNT("tnt", Entity.class, false, true),
    FALLING_BLOCK("falling_block", Entity.class, false, true),
    FIREWORK_ROCKET("firework_rocket", Entity.class, false, true),
    SPECTRAL_ARROW("spectral_arrow", Entity.class, false, true),
    SHULKER_BULLET("shulker_bullet", Entity.class, false, true),
    DRAGON_FIREBALL("dragon_fireball", Entity.class, false, true),
    ARMOR_STAND("armor_stand", Entity.class, false, true),
    EVOKER_FANGS("evoker_fangs", Entity.class, false, true),
    COMMAND_BLOCK_MINECART("command_block_minecart", org.bukkit.entity.minecart.CommandMinecart.class, false, true),
    MINECART("minecart", org.bukkit.entity.minecart.RideableMinecart.class, false, true),
    CHEST_MINECART("chest_minecart", org.bukkit.entity.minecart.StorageMinecart.class, false, true),
    FURNACE_MINECART("furnace_minecart", org.bukkit.entity.minecart.PoweredMinecart.class, false, true),
    TNT_MINECART("tnt_minecart", org.bukkit.entity.minecart.ExplosiveMinecart.class, false, true),
    HOPPER_MINECART("hopper_minecart", org.bukkit.entity.minecart.HopperMinecart.class, false, true),
    SPAWNER_MINECART("spawner_minecart", org.bukkit.entity.minecart.SpawnerMinecart.class, false, true),
    LLAMA_SPIT("llama_spit", Entity.class, false, true),
    END_CRYSTAL("end_crystal", Entity.class, false, true),
    TRIDENT("trident", Entity.class, false, true),
    GLOW_ITEM_FRAME("glow_item_frame", Entity.class, false, true),
    MARKER("marker", Entity.class, false, true),
    BLOCK_DISPLAY("block_display", Entity.class, false, true),
    INTERACTION("interaction", Entity.class, false, true),
    ITEM_DISPLAY("item_display", Entity.class, false, true),
    TEXT_DISPLAY("text_display", Entity.class, false, true),
    WIND_CHARGE("wind_charge", Entity.class, false, true),
    BREEZE_WIND_CHARGE("breeze_wind_charge", Entity.class, false, true),
    OMINOUS_ITEM_SPAWNER("ominous_item_spawner", Entity.class, false, true),
    BOAT("boat", Boat.class, false, true),
    CHEST_BOAT("chest_boat", ChestBoat.class, false, true),
    /**
     * Marked spawnable here, unlike Bukkit, which declares the fishing bobber not spawnable.
     */
    FISHING_BOBBER("fishing_bobber", Entity.class, false, true),
    LIGHTNING_BOLT("lightning_bolt", Entity.class, false, true),
    ELDER_GUARDIAN("elder_guardian", LivingEntity.class, true, true),
    WITHER_SKELETON("wither_skeleton", LivingEntity.class, true, true),
    STRAY("stray", LivingEntity.class, true, true),
    HUSK("husk", LivingEntity.class, true, true),
    ZOMBIE_VILLAGER("zombie_villager", LivingEntity.class, true, true),
    SKELETON_HORSE("skeleton_horse", LivingEntity.class, true, true),
    ZOMBIE_HORSE("zombie_horse", LivingEntity.class, true, true),
    DONKEY("donkey", LivingEntity.class, true, true),
    MULE("mule", LivingEntity.class, true, true),
    EVOKER("evoker", LivingEntity.class, true, true),
    VEX("vex", LivingEntity.class, true, true),
    VINDICATOR("vindicator", LivingEntity.class, true, true),
    ILLUSIONER("illusioner", LivingEntity.class, true, true),
    CREEPER("creeper", LivingEntity.class, true, true),
    SKELETON("skeleton", LivingEntity.class, true, true),
    SPIDER("spider", LivingEntity.class, true, true),
    GIANT("giant", LivingEntity.class, true, true),
    ZOMBIE("zombie", LivingEntity.class, true, true),
    SLIME("slime", LivingEntity.class, true, true),
    GHAST("ghast", LivingEntity.class, true, true),
    ZOMBIFIED_PIGLIN("zombified_piglin", LivingEntity.class, true, true),
    ENDERMAN("enderman", LivingEntity.class, true, true),
    CAVE_SPIDER("cave_spider", LivingEntity.class, true, true),
    SILVERFISH("silverfish", LivingEntity.class, true, true),
    BLAZE("blaze", LivingEntity.class, true, true),
    MAGMA_CUBE("magma_cube", LivingEntity.class, true, true),
    ENDER_DRAGON("ender_dragon", LivingEntity.class, true, true),
    WITHER("wither", LivingEntity.class, true, true),
    BAT("bat", LivingEntity.class, true, true),
    WITCH("witch", LivingEntity.class, true, true),
    ENDERMITE("endermite", LivingEntity.class, true, true),
    GUARDIAN("guardian", LivingEntity.class, true, true),
    SHULKER("shulker", LivingEntity.class, true, true),
    PIG("pig", LivingEntity.class, true, true),
    SHEEP("sheep", LivingEntity.class, true, true),
    COW("cow", LivingEntity.class, true, true),
    CHICKEN("chicken", LivingEntity.class, true, true),
    SQUID("squid", LivingEntity.class, true, true),
    WOLF("wolf", LivingEntity.class, true, true),
    MOOSHROOM("mooshroom", LivingEntity.class, true, true),
    SNOW_GOLEM("snow_golem", LivingEntity.class, true, true),
    OCELOT("ocelot", LivingEntity.class, true, true),
    IRON_GOLEM("iron_golem", LivingEntity.class, true, true),
    HORSE("horse", LivingEntity.class, true, true),
    RABBIT("rabbit", LivingEntity.class, true, true),
    POLAR_BEAR("polar_bear", LivingEntity.class, true, true),
    LLAMA("llama", LivingEntity.class, true, true),
    PARROT("parrot", LivingEntity.class, true, true),
    VILLAGER("villager", Villager.class, true, true),
    TURTLE("turtle", LivingEntity.class, true, true),
    PHANTOM("phantom", LivingEntity.class, true, true),
    COD("cod", LivingEntity.class, true, true),
    SALMON("salmon", LivingEntity.class, true, true),
    PUFFERFISH("pufferfish", LivingEntity.class, true, true),
    TROPICAL_FISH("tropical_fish", LivingEntity.class, true, true),
    DROWNED("drowned", LivingEntity.class, true, true),
    DOLPHIN("dolphin", LivingEntity.class, true, true),
    CAT("cat", LivingEntity.class, true, true),
    PANDA("panda", LivingEntity.class, true, true),
    PILLAGER("pillager", LivingEntity.class, true, true),
    RAVAGER("ravager", LivingEntity.class, true, true),
    TRADER_LLAMA("trader_llama", LivingEntity.class, true, true),
    WANDERING_TRADER("wandering_trader", LivingEntity.class, true, true),
    FOX("fox", LivingEntity.class, true, true),
    BEE("bee", LivingEntity.class, true, true),
    HOGLIN("hoglin", LivingEntity.class, true, true),
    PIGLIN("piglin", LivingEntity.class, true, true),
    STRIDER("strider", LivingEntity.class, true, true),
    ZOGLIN("zoglin", LivingEntity.class, true, true),
    PIGLIN_BRUTE("piglin_brute", LivingEntity.class, true, true),
    AXOLOTL("axolotl", LivingEntity.class, true, true),
    GLOW_SQUID("glow_squid", LivingEntity.class, true, true),
    GOAT("goat", LivingEntity.class, true, true),
    ALLAY("allay", LivingEntity.class, true, true),
    FROG("frog", LivingEntity.class, true, true),
    TADPOLE("tadpole", LivingEntity.class, true, true),
    WARDEN("warden", LivingEntity.class, true, true),
    CAMEL("camel", LivingEntity.class, true, true),
    SNIFFER("sniffer", LivingEntity.class, true, true),
    BREEZE("breeze", LivingEntity.class, true, true),
    ARMADILLO("armadillo", LivingEntity.class, true, true),
    BOGGED("bogged", LivingEntity.class, true, true),
    PLAYER("player", Player.class, true, false),
    /**
     * Declared with Entity.class here, where Bukkit gives UNKNOWN a null class.
     */
    UNKNOWN(null, Entity.class, false, false);

    private static final Map<String, EntityType> NAME_MAP = new HashMap<>();

    static {
        for (EntityType type : values())
            if (type.name != null)
                NAME_MAP.put(type.name, type);
    }

    private final String name;
    private final Class<? extends Entity> clazz;
    private final boolean alive;
    private final boolean spawnable;
    private final NamespacedKey key;

    EntityType(String name, Class<? extends Entity> clazz, boolean alive, boolean spawnable) {
        this.name = name;
        this.clazz = clazz;
        this.alive = alive;
        this.spawnable = spawnable;
        this.key = name == null ? null : NamespacedKey.minecraft(name);
    }

    /** The game's id name, e.g. "armor_stand"; null for UNKNOWN. */
    @Deprecated
    public String getName() {
        return name;
    }

    /**
     * For UNKNOWN this returns null, unlike Bukkit, which throws IllegalArgumentException because
     * UNKNOWN has no key.
     */
    @Override
    public NamespacedKey getKey() {
        return key;
    }

    private volatile Class<? extends Entity> api;

    /** The type's own API interface (WOLF: Wolf), else the general one it is declared with. */
    public Class<? extends Entity> getEntityClass() {
        if (api == null)
            api = standin.StandInEntities.apiClass(this, clazz);
        return api;
    }

    public boolean isSpawnable() {
        return spawnable;
    }

    public boolean isAlive() {
        return alive;
    }

    /** The type by its game id name, ignoring case; null when unknown. */
    @Deprecated
    public static EntityType fromName(String name) {
        if (name == null)
            return null;
        return NAME_MAP.get(name.toLowerCase(Locale.ROOT));
    }
}
