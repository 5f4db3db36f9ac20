/*
 * Describes world game rules as typed constants that work across server versions, each with a
 * constant-style name, a camel-case legacy name and a Boolean or Integer value type. Each constant
 * is built during class initialisation. Its constructor skips a rule outside its version window;
 * otherwise it resolves the platform's rule handle by reflection and adds itself to a shared
 * lookup map and array. A static block that runs after all constants sorts that array by name.
 * Reads and writes use the resolved GameRule object from v1_21_R7 on, and the legacy string API on
 * older servers.
 */
package com.Quarilor.CMI.Containers;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import net.Quarilor.CMILib.Messages.CMIMessages;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.GameRule;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.jetbrains.annotations.Nullable;

/**
 * The unchecked casts suppressed here are the (T) conversions in the set overloads and the
 * GameRule<T> casts of the reflectively found rule object.
 */
@SuppressWarnings("unchecked")
public final class CMIGameRule<T> {

    /**
     * Keys are names lowercased with underscores removed. Each registered rule goes in under both
     * its name and its legacy name, which often collapse to one key: KEEP_INVENTORY and
     * keepInventory both give keepinventory. A later rule with the same key replaces an earlier
     * one.
     */
    private final static HashMap<String, CMIGameRule<?>> registry = new HashMap<>();
    /**
     * Holds the registered rules in registration order until the static block sorts them. It grows
     * by one-element copies, so it never has an empty slot.
     */
    private static CMIGameRule<?>[] rules = {};

    //World
    public static final CMIGameRule<Boolean> SPAWN_MOBS = new CMIGameRule<>("SPAWN_MOBS", "doMobSpawning", Boolean.class);
    /**
     * Rules built without a since version are resolved and registered on every server version.
     */
    public static final CMIGameRule<Boolean> NATURAL_HEALTH_REGENERATION = new CMIGameRule<>("NATURAL_HEALTH_REGENERATION", "naturalRegeneration", Boolean.class);
    public static final CMIGameRule<Boolean> MOB_GRIEFING = new CMIGameRule<>("MOB_GRIEFING", "mobGriefing", Boolean.class);
    public static final CMIGameRule<Boolean> MOB_DROPS = new CMIGameRule<>("MOB_DROPS", "doMobLoot", Boolean.class);
    public static final CMIGameRule<Boolean> KEEP_INVENTORY = new CMIGameRule<>("KEEP_INVENTORY", "keepInventory", Boolean.class);
    public static final CMIGameRule<Boolean> COMMAND_BLOCK_OUTPUT = new CMIGameRule<>("COMMAND_BLOCK_OUTPUT", "commandBlockOutput", Boolean.class);
    public static final CMIGameRule<Boolean> BLOCK_DROPS = new CMIGameRule<>("BLOCK_DROPS", "doTileDrops", Boolean.class);
    public static final CMIGameRule<Boolean> ADVANCE_WEATHER = new CMIGameRule<>("ADVANCE_WEATHER", "doWeatherCycle", Boolean.class);
    public static final CMIGameRule<Boolean> ADVANCE_TIME = new CMIGameRule<>("ADVANCE_TIME", "doDaylightCycle", Boolean.class);
    /**
     * From here on, a since version leaves a rule unresolved on servers older than that version,
     * so it is absent from get(String) and getValues there.
     */
    public static final CMIGameRule<Boolean> ENTITY_DROPS = new CMIGameRule<>("ENTITY_DROPS", "doEntityDrops", Boolean.class, Version.v1_8_R1);
    public static final CMIGameRule<Boolean> LOG_ADMIN_COMMANDS = new CMIGameRule<>("LOG_ADMIN_COMMANDS", "logAdminCommands", Boolean.class, Version.v1_8_R1);
    /**
     * Without an explicit legacy name, the camel-case form of the name is used, here
     * randomTickSpeed.
     */
    public static final CMIGameRule<Integer> RANDOM_TICK_SPEED = new CMIGameRule<>("RANDOM_TICK_SPEED", Integer.class, Version.v1_8_R1);
    public static final CMIGameRule<Boolean> REDUCED_DEBUG_INFO = new CMIGameRule<>("REDUCED_DEBUG_INFO", Boolean.class, Version.v1_8_R1);
    public static final CMIGameRule<Boolean> SHOW_DEATH_MESSAGES = new CMIGameRule<>("SHOW_DEATH_MESSAGES", Boolean.class, Version.v1_8_R1);
    public static final CMIGameRule<Boolean> SEND_COMMAND_FEEDBACK = new CMIGameRule<>("SEND_COMMAND_FEEDBACK", Boolean.class, Version.v1_8_R1);
    public static final CMIGameRule<Boolean> ELYTRA_MOVEMENT_CHECK = new CMIGameRule<>("ELYTRA_MOVEMENT_CHECK", "disableElytraMovementCheck", Boolean.class, Version.v1_9_R1);

    public static final CMIGameRule<Integer> RESPAWN_RADIUS = new CMIGameRule<>("RESPAWN_RADIUS", "spawnRadius", Integer.class, Version.v1_9_R1);
    public static final CMIGameRule<Boolean> SPECTATORS_GENERATE_CHUNKS = new CMIGameRule<>("SPECTATORS_GENERATE_CHUNKS", Boolean.class, Version.v1_9_R1);
    public static final CMIGameRule<Integer> MAX_ENTITY_CRAMMING = new CMIGameRule<>("MAX_ENTITY_CRAMMING", "maxEntityCramming", Integer.class, Version.v1_11_R1);
    public static final CMIGameRule<Boolean> LIMITED_CRAFTING = new CMIGameRule<>("LIMITED_CRAFTING", "doLimitedCrafting", Boolean.class, Version.v1_12_R1);
    public static final CMIGameRule<Integer> MAX_COMMAND_SEQUENCE_LENGTH = new CMIGameRule<>("MAX_COMMAND_SEQUENCE_LENGTH", "maxCommandChainLength", Integer.class, Version.v1_12_R1);
    public static final CMIGameRule<Boolean> SHOW_ADVANCEMENT_MESSAGES = new CMIGameRule<>("SHOW_ADVANCEMENT_MESSAGES", "announceAdvancements", Boolean.class, Version.v1_12_R1);
    public static final CMIGameRule<Boolean> RAIDS = new CMIGameRule<>("RAIDS", "disableRaids", Boolean.class, Version.v1_14_R1);
    public static final CMIGameRule<Boolean> DROWNING_DAMAGE = new CMIGameRule<>("DROWNING_DAMAGE", "drowningDamage", Boolean.class, Version.v1_15_R1);
    public static final CMIGameRule<Boolean> FALL_DAMAGE = new CMIGameRule<>("FALL_DAMAGE", "fallDamage", Boolean.class, Version.v1_15_R1);
    public static final CMIGameRule<Boolean> FIRE_DAMAGE = new CMIGameRule<>("FIRE_DAMAGE", "fireDamage", Boolean.class, Version.v1_15_R1);
    public static final CMIGameRule<Boolean> IMMEDIATE_RESPAWN = new CMIGameRule<>("IMMEDIATE_RESPAWN", "doImmediateRespawn", Boolean.class, Version.v1_15_R1);
    public static final CMIGameRule<Boolean> SPAWN_PATROLS = new CMIGameRule<>("SPAWN_PATROLS", "doPatrolSpawning", Boolean.class, Version.v1_15_R1);
    public static final CMIGameRule<Boolean> SPAWN_PHANTOMS = new CMIGameRule<>("SPAWN_PHANTOMS", "doInsomnia", Boolean.class, Version.v1_15_R1);
    public static final CMIGameRule<Boolean> SPAWN_WANDERING_TRADERS = new CMIGameRule<>("SPAWN_WANDERING_TRADERS", "doTraderSpawning", Boolean.class, Version.v1_15_R1);
    public static final CMIGameRule<Boolean> FORGIVE_DEAD_PLAYERS = new CMIGameRule<>("FORGIVE_DEAD_PLAYERS", "forgiveDeadPlayers", Boolean.class, Version.v1_16_R1);
    public static final CMIGameRule<Boolean> UNIVERSAL_ANGER = new CMIGameRule<>("UNIVERSAL_ANGER", Boolean.class, Version.v1_16_R1);
    public static final CMIGameRule<Boolean> FREEZE_DAMAGE = new CMIGameRule<>("FREEZE_DAMAGE", "freezeDamage", Boolean.class, Version.v1_17_R1);
    public static final CMIGameRule<Integer> PLAYERS_SLEEPING_PERCENTAGE = new CMIGameRule<>("PLAYERS_SLEEPING_PERCENTAGE", Integer.class, Version.v1_17_R1);
    public static final CMIGameRule<Boolean> SPAWN_WARDENS = new CMIGameRule<>("SPAWN_WARDENS", "doWardenSpawning", Boolean.class, Version.v1_19_R1);
    public static final CMIGameRule<Boolean> GLOBAL_SOUND_EVENTS = new CMIGameRule<>("GLOBAL_SOUND_EVENTS", "globalSoundEvents", Boolean.class, Version.v1_19_R2);
    public static final CMIGameRule<Boolean> LAVA_SOURCE_CONVERSION = new CMIGameRule<>("LAVA_SOURCE_CONVERSION", "lavaSourceConversion", Boolean.class, Version.v1_19_R2);

    public static final CMIGameRule<Integer> MAX_SNOW_ACCUMULATION_HEIGHT = new CMIGameRule<>("MAX_SNOW_ACCUMULATION_HEIGHT", "snowAccumulationHeight", Integer.class, Version.v1_19_R2);
    public static final CMIGameRule<Boolean> MOB_EXPLOSION_DROP_DECAY = new CMIGameRule<>("MOB_EXPLOSION_DROP_DECAY", "mobExplosionDropDecay", Boolean.class, Version.v1_19_R2);
    public static final CMIGameRule<Boolean> BLOCK_EXPLOSION_DROP_DECAY = new CMIGameRule<>("BLOCK_EXPLOSION_DROP_DECAY", "blockExplosionDropDecay", Boolean.class, Version.v1_19_R2);
    public static final CMIGameRule<Integer> MAX_BLOCK_MODIFICATIONS = new CMIGameRule<>("MAX_BLOCK_MODIFICATIONS", "commandModificationBlockLimit", Integer.class, Version.v1_19_R3);
    public static final CMIGameRule<Boolean> SPREAD_VINES = new CMIGameRule<>("SPREAD_VINES", "doVinesSpread", Boolean.class, Version.v1_19_R3);
    public static final CMIGameRule<Boolean> TNT_EXPLOSION_DROP_DECAY = new CMIGameRule<>("TNT_EXPLOSION_DROP_DECAY", Boolean.class, Version.v1_19_R3);
    public static final CMIGameRule<Boolean> WATER_SOURCE_CONVERSION = new CMIGameRule<>("WATER_SOURCE_CONVERSION", Boolean.class, Version.v1_19_R3);

    public static final CMIGameRule<Boolean> ENDER_PEARLS_VANISH_ON_DEATH = new CMIGameRule<>("ENDER_PEARLS_VANISH_ON_DEATH", "enderPearlsVanishOnDeath", Boolean.class, Version.v1_20_R2);
    public static final CMIGameRule<Integer> MAX_COMMAND_FORKS = new CMIGameRule<>("MAX_COMMAND_FORKS", "maxCommandForkCount", Integer.class, Version.v1_20_R3);
    public static final CMIGameRule<Integer> PLAYERS_NETHER_PORTAL_CREATIVE_DELAY = new CMIGameRule<>("PLAYERS_NETHER_PORTAL_CREATIVE_DELAY", Integer.class, Version.v1_20_R3);
    public static final CMIGameRule<Integer> PLAYERS_NETHER_PORTAL_DEFAULT_DELAY = new CMIGameRule<>("PLAYERS_NETHER_PORTAL_DEFAULT_DELAY", Integer.class, Version.v1_20_R3);
    public static final CMIGameRule<Boolean> PROJECTILES_CAN_BREAK_BLOCKS = new CMIGameRule<>("PROJECTILES_CAN_BREAK_BLOCKS", Boolean.class, Version.v1_20_R3);
    public static final CMIGameRule<Boolean> PLAYER_MOVEMENT_CHECK = new CMIGameRule<>("PLAYER_MOVEMENT_CHECK", "disablePlayerMovementCheck", Boolean.class, Version.v1_21_R1);

    public static final CMIGameRule<Boolean> TNT_EXPLODES = new CMIGameRule<>("TNT_EXPLODES", Boolean.class, Version.v1_21_R4);
    public static final CMIGameRule<Boolean> LOCATOR_BAR = new CMIGameRule<>("LOCATOR_BAR", "locatorBar", Boolean.class, Version.v1_21_R5);
    public static final CMIGameRule<Boolean> PVP = new CMIGameRule<>("PVP", Boolean.class, Version.v1_21_R6);
    public static final CMIGameRule<Boolean> SPAWNER_BLOCKS_WORK = new CMIGameRule<>("SPAWNER_BLOCKS_WORK", "spawnerBlocksEnabled", Boolean.class, Version.v1_21_R6);
    public static final CMIGameRule<Boolean> ALLOW_ENTERING_NETHER_USING_PORTALS = new CMIGameRule<>("ALLOW_ENTERING_NETHER_USING_PORTALS", Boolean.class, Version.v1_21_R6);
    public static final CMIGameRule<Boolean> COMMAND_BLOCKS_WORK = new CMIGameRule<>("COMMAND_BLOCKS_WORK", "commandBlocksEnabled", Boolean.class, Version.v1_21_R6);
    public static final CMIGameRule<Boolean> SPAWN_MONSTERS = new CMIGameRule<>("SPAWN_MONSTERS", Boolean.class, Version.v1_21_R6);
    @Deprecated
    public static final CMIGameRule<Boolean> DO_FIRE_TICK = new CMIGameRule<>("DO_FIRE_TICK", Boolean.class, null, Version.v1_21_R7);
    /**
     * Registered only from v1_20_R4 up to, but not including, v1_21_R6.
     */
    @Deprecated
    public static final CMIGameRule<Integer> SPAWN_CHUNK_RADIUS = new CMIGameRule<>("SPAWN_CHUNK_RADIUS", Integer.class, Version.v1_20_R4, Version.v1_21_R6);
    
    /**
     * A null removedSince means no upper bound, so this rule is registered from v1_21_R7 on.
     */
    public static final CMIGameRule<Integer> FIRE_SPREAD_RADIUS_AROUND_PLAYER = new CMIGameRule<>("FIRE_SPREAD_RADIUS_AROUND_PLAYER", Integer.class, Version.v1_21_R7, null);

    /**
     * Derives the legacy name by lowercasing, keeping the first underscore part as is and
     * capitalising the first letter of each later part, so PLAYERS_SLEEPING_PERCENTAGE becomes
     * playersSleepingPercentage. Each part after the first needs at least one character, since
     * charAt(0) is read.
     */
    private static String toLowerCamelCase(String name) {
        String[] split = name.toLowerCase().split("_");
        StringBuilder builder = new StringBuilder(split[0]);
        for (int i = 1; i < split.length; i++)
            builder.append(Character.toUpperCase(split[i].charAt(0))).append(split[i].substring(1));
        return builder.toString();
    }

    private final String name, legacyName;
    private final Class<T> type;
    /**
     * Holds the legacyName string below v1_13_R1 and the matching org.bukkit.GameRule instance
     * otherwise. It stays null when the rule is outside its version window or no match was found,
     * which also keeps the rule out of the registry.
     */
    private Object rule;

    private CMIGameRule(String name, String legacyName, Class<T> type) {
        this(name, legacyName, type, null, null);
    }

    private CMIGameRule(String name, String legacyName, Class<T> type, Version since) {
        this(name, legacyName, type, since, null);
    }

    private CMIGameRule(String name, Class<T> type, Version since) {
        this(name, toLowerCamelCase(name), type, since, null);
    }

    private CMIGameRule(String name, Class<T> type, Version since, Version removedSince) {
        this(name, toLowerCamelCase(name), type, since, removedSince);
    }

    /**
     * The fields are set before the version checks, so getName, getLegacyName and getType work
     * even for constants that end up unresolved.
     */
    private CMIGameRule(String name, String legacyName, Class<T> type, Version since, Version removedSince) {
        this.name = name;
        this.legacyName = legacyName;
        this.type = type;

        if (since != null) {
            // For example, a rule with since v1_19_R2 on a v1_18 server returns here, leaving rule
            // null.
            if (!Version.isCurrentEqualOrHigher(since))
                return;
        }

        if (removedSince != null) {
            // removedSince is exclusive: a server at exactly that version already drops the rule.
            if (Version.isCurrentEqualOrHigher(removedSince))
                return;
        }

        // resolveRule must run before register, because register skips any rule whose handle is
        // still null.
        resolveRule();
        register();
    }

    public Class<T> getType() {
        return type;
    }

    static {
        // Static initialisers run in source order. This block therefore runs after every constant
        // above has registered itself, and sorts the full array by constant name. registry and
        // rules are declared before the constants, so they already exist when the first
        // constructor calls register.
        Arrays.sort(rules, Comparator.comparing(CMIGameRule::getName));
    }

    private void register() {
        if (rule == null)
            return;
        registry.put(getName().toLowerCase().replace("_", ""), this);
        registry.put(legacyName.toLowerCase().replace("_", ""), this);
        // Appends by copying into an array one slot longer, so the array length always equals the
        // number of registered rules.
        rules = Arrays.copyOf(rules, rules.length + 1);
        rules[rules.length - 1] = this;
    }

    @Nullable
    public static CMIGameRule<?> get(String name) {
        // The key is normalised the same way as in register, so KEEP_INVENTORY, keep_inventory and
        // keepInventory all find the same rule. Unknown or unregistered names give null, and a
        // null name throws.
        return registry.get(name.replace("_", "").toLowerCase());
    }

    private void resolveRule() {
        try {
            // Servers below v1_13_R1 have no GameRule class, so the legacy name string itself is
            // stored, and that non-null value is what lets register accept the rule.
            if (Version.isCurrentLower(Version.v1_13_R1)) {
                this.rule = getLegacyName();
		return;
            }
            Class<?> gameRuleClass = Class.forName("org.bukkit.GameRule");
            // values is invoked as a static method, so invoke ignores the receiver passed to it.
            Object[] rules = (Object[]) gameRuleClass.getMethod("values").invoke(gameRuleClass);

            // From v1_21_R7, a rule is matched when its namespaced key equals the constant name
            // ignoring case, so key keep_inventory matches KEEP_INVENTORY. getKey is looked up
            // from the first element and reused. If no key matches, the text checks below still
            // run.
            if (Version.isCurrentEqualOrHigher(Version.v1_21_R7)) {
                Method getKeyMethod = null;
                for (Object r : rules) {
                    if (getKeyMethod == null)
                        getKeyMethod = r.getClass().getMethod("getKey");
                    NamespacedKey key = (NamespacedKey) getKeyMethod.invoke(r);
                    if (key.getKey().equalsIgnoreCase(getName())) {
                        this.rule = r;
                        return;
                    }
                }	
            }

            // Next comes an exact, case-insensitive match of each rule's string form against
            // either the legacy name or the constant name.
            for (Object rule : rules)
                if (rule.toString().equalsIgnoreCase(legacyName) || rule.toString().equalsIgnoreCase(getName())) {
                    this.rule = rule;
                    return;
                }
            // As a last resort, the first rule in values order whose lowercased string form
            // contains either name is taken, so a longer rule name that includes this one can be
            // picked.
            for (Object rule : rules)
                if (rule.toString().toLowerCase().contains(legacyName.toLowerCase()) || rule.toString().toLowerCase().contains(getName().toLowerCase())) {
                    this.rule = rule;
                    return;
                }
            // Reaching here leaves rule null, so the constant is not registered. A reflection
            // failure is printed and has the same result.
            CMIMessages.consoleMessage("&e[CMI] Cant find GameRule: " + getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getLegacyName() {
        return legacyName;
    }

    /**
     * Acts only on Integer rules; set(world, 5) on a Boolean rule returns with no change.
     */
    public void set(World world, int input) {
        if (getType() != Integer.class)
            return;
        set(world, (T) Integer.valueOf(input));
    }

    /**
     * Likewise acts only on Boolean rules.
     */
    public void set(World world, boolean input) {
        if (getType() != Boolean.class)
            return;
        set(world, (T) Boolean.valueOf(input));

    }

    public void set(World world, T input) {
        // From v1_21_R7, writes go through the typed GameRule handle and do nothing for an
        // unresolved rule. Older versions pass the value as text under the legacy name, so true
        // becomes "true", whether or not the rule was resolved.
        if (Version.isCurrentEqualOrHigher(Version.v1_21_R7)) {
            if (rule == null)
                return;
            world.setGameRule((GameRule<T>) rule, input);
        } else 
            world.setGameRuleValue(legacyName, String.valueOf(input));       
    }

    public @Nullable T get(World world) {
        // Mirrors set: a typed read from v1_21_R7 on. Otherwise the legacy name is checked with
        // isGameRule and its string value is parsed by the rule's type.
        if (Version.isCurrentEqualOrHigher(Version.v1_21_R7)) {
            if (rule == null)
                return null;
            return world.getGameRuleValue((GameRule<T>) rule);
        } else {
            if (!(world.isGameRule(legacyName)))
                return null;
            String value = world.getGameRuleValue(legacyName);
            // A stored "3" becomes Integer 3 for an Integer rule, and a non-numeric string makes
            // Integer.valueOf throw. Boolean.valueOf turns anything but a case-insensitive "true"
            // into false.
            if (value == null)
                return null;
            else if (getType() == Boolean.class)
                return getType().cast(Boolean.valueOf(value));
            else if (getType() == Integer.class)
                return getType().cast(Integer.valueOf(value));
        }
        // Reached only on the legacy path when the type is neither Boolean nor Integer.
        return null;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the shared array itself, sorted by name and holding only the rules registered for
     * the running version.
     */
    public static CMIGameRule<?>[] getValues() {
        return rules;
    }
}
