// Replacement of the maker's library: particle kinds by name, mapped onto org.bukkit.Particle.
package net.Quarilor.CMILib.Effects;

import java.util.Locale;

import org.bukkit.Particle;

public class CMIEffectManager {

    /**
     * Particle kinds, one per server particle (its SMOKE is SMALL_SMOKE here). Each has the server's
     * particle names (current first, older after) it maps to; lookups by name accept the constant
     * name and those names, ignoring case and underscores.
     */
    public enum CMIParticle {
        POOF("POOF", "EXPLOSION_NORMAL"), EXPLOSION("EXPLOSION", "EXPLOSION_LARGE"),
        EXPLOSION_EMITTER("EXPLOSION_EMITTER", "EXPLOSION_HUGE"), FIREWORK("FIREWORK", "FIREWORKS_SPARK"),
        BUBBLE("BUBBLE", "WATER_BUBBLE"), SPLASH("SPLASH", "WATER_SPLASH"), FISHING("FISHING", "WATER_WAKE"),
        UNDERWATER("UNDERWATER", "SUSPENDED"), CRIT("CRIT"), ENCHANTED_HIT("ENCHANTED_HIT", "CRIT_MAGIC"),
        SMALL_SMOKE("SMOKE", "SMOKE_NORMAL"), LARGE_SMOKE("LARGE_SMOKE", "SMOKE_LARGE"), EFFECT("EFFECT", "SPELL"),
        INSTANT_EFFECT("INSTANT_EFFECT", "SPELL_INSTANT"), ENTITY_EFFECT("ENTITY_EFFECT", "SPELL_MOB"),
        WITCH("WITCH", "SPELL_WITCH"), DRIPPING_WATER("DRIPPING_WATER", "DRIP_WATER"),
        DRIPPING_LAVA("DRIPPING_LAVA", "DRIP_LAVA"), ANGRY_VILLAGER("ANGRY_VILLAGER", "VILLAGER_ANGRY"),
        HAPPY_VILLAGER("HAPPY_VILLAGER", "VILLAGER_HAPPY"), MYCELIUM("MYCELIUM", "TOWN_AURA"), NOTE("NOTE"),
        PORTAL("PORTAL"), ENCHANT("ENCHANT", "ENCHANTMENT_TABLE"), FLAME("FLAME"), LAVA("LAVA"), CLOUD("CLOUD"),
        DUST("DUST", "REDSTONE", "REDDUST"), ITEM_SNOWBALL("ITEM_SNOWBALL", "SNOWBALL"),
        ITEM_SLIME("ITEM_SLIME", "SLIME"), HEART("HEART"), ITEM("ITEM", "ITEM_CRACK"), BLOCK("BLOCK", "BLOCK_CRACK"),
        RAIN("RAIN", "WATER_DROP"), ELDER_GUARDIAN("ELDER_GUARDIAN", "MOB_APPEARANCE"), DRAGON_BREATH("DRAGON_BREATH"),
        END_ROD("END_ROD"), DAMAGE_INDICATOR("DAMAGE_INDICATOR"), SWEEP_ATTACK("SWEEP_ATTACK"),
        FALLING_DUST("FALLING_DUST"), TOTEM_OF_UNDYING("TOTEM_OF_UNDYING", "TOTEM"), SPIT("SPIT"),
        SQUID_INK("SQUID_INK"), BUBBLE_POP("BUBBLE_POP"), CURRENT_DOWN("CURRENT_DOWN"),
        BUBBLE_COLUMN_UP("BUBBLE_COLUMN_UP"), NAUTILUS("NAUTILUS"), DOLPHIN("DOLPHIN"), SNEEZE("SNEEZE"),
        CAMPFIRE_COSY_SMOKE("CAMPFIRE_COSY_SMOKE"), CAMPFIRE_SIGNAL_SMOKE("CAMPFIRE_SIGNAL_SMOKE"),
        COMPOSTER("COMPOSTER"), FLASH("FLASH"), FALLING_LAVA("FALLING_LAVA"), LANDING_LAVA("LANDING_LAVA"),
        FALLING_WATER("FALLING_WATER"), DRIPPING_HONEY("DRIPPING_HONEY"), FALLING_HONEY("FALLING_HONEY"),
        LANDING_HONEY("LANDING_HONEY"), FALLING_NECTAR("FALLING_NECTAR"), SOUL_FIRE_FLAME("SOUL_FIRE_FLAME"),
        ASH("ASH"), CRIMSON_SPORE("CRIMSON_SPORE"), WARPED_SPORE("WARPED_SPORE"), SOUL("SOUL"),
        DRIPPING_OBSIDIAN_TEAR("DRIPPING_OBSIDIAN_TEAR"), FALLING_OBSIDIAN_TEAR("FALLING_OBSIDIAN_TEAR"),
        LANDING_OBSIDIAN_TEAR("LANDING_OBSIDIAN_TEAR"), REVERSE_PORTAL("REVERSE_PORTAL"), WHITE_ASH("WHITE_ASH"),
        DUST_COLOR_TRANSITION("DUST_COLOR_TRANSITION"), VIBRATION("VIBRATION"),
        FALLING_SPORE_BLOSSOM("FALLING_SPORE_BLOSSOM"), SPORE_BLOSSOM_AIR("SPORE_BLOSSOM_AIR"),
        SMALL_FLAME("SMALL_FLAME"), SNOWFLAKE("SNOWFLAKE"), DRIPPING_DRIPSTONE_LAVA("DRIPPING_DRIPSTONE_LAVA"),
        FALLING_DRIPSTONE_LAVA("FALLING_DRIPSTONE_LAVA"), DRIPPING_DRIPSTONE_WATER("DRIPPING_DRIPSTONE_WATER"),
        FALLING_DRIPSTONE_WATER("FALLING_DRIPSTONE_WATER"), GLOW_SQUID_INK("GLOW_SQUID_INK"), GLOW("GLOW"),
        WAX_ON("WAX_ON"), WAX_OFF("WAX_OFF"), ELECTRIC_SPARK("ELECTRIC_SPARK"), SCRAPE("SCRAPE"),
        SONIC_BOOM("SONIC_BOOM"), SCULK_SOUL("SCULK_SOUL"), SCULK_CHARGE("SCULK_CHARGE"),
        SCULK_CHARGE_POP("SCULK_CHARGE_POP"), SHRIEK("SHRIEK"), CHERRY_LEAVES("CHERRY_LEAVES"), EGG_CRACK("EGG_CRACK"),
        DUST_PLUME("DUST_PLUME"), WHITE_SMOKE("WHITE_SMOKE"), GUST("GUST"), SMALL_GUST("SMALL_GUST"),
        GUST_EMITTER_LARGE("GUST_EMITTER_LARGE"), GUST_EMITTER_SMALL("GUST_EMITTER_SMALL"),
        TRIAL_SPAWNER_DETECTION("TRIAL_SPAWNER_DETECTION"),
        TRIAL_SPAWNER_DETECTION_OMINOUS("TRIAL_SPAWNER_DETECTION_OMINOUS"), VAULT_CONNECTION("VAULT_CONNECTION"),
        INFESTED("INFESTED"), ITEM_COBWEB("ITEM_COBWEB"), DUST_PILLAR("DUST_PILLAR"),
        OMINOUS_SPAWNING("OMINOUS_SPAWNING"), RAID_OMEN("RAID_OMEN"), TRIAL_OMEN("TRIAL_OMEN"),
        BLOCK_MARKER("BLOCK_MARKER");

        private final String[] names;
        private Particle particle;
        private boolean particleLooked = false;

        CMIParticle(String... names) {
            this.names = names;
        }

        /** The server's particle; null when the server has none of the names. */
        public Particle getParticle() {
            if (!particleLooked) {
                for (String one : names) {
                    try {
                        particle = Particle.valueOf(one);
                        break;
                    } catch (IllegalArgumentException e) {
                        // try the next name
                    }
                }
                particleLooked = true;
            }
            return particle;
        }

        private boolean matches(String simple) {
            if (simplify(name()).equals(simple))
                return true;
            for (String one : names) {
                if (simplify(one).equals(simple))
                    return true;
            }
            return false;
        }

        /** The particle kind of this name, or null. */
        public static CMIParticle getCMIParticle(String name) {
            if (name == null)
                return null;
            String s = simplify(name);
            for (CMIParticle one : values()) {
                if (one.matches(s))
                    return one;
            }
            return null;
        }

        /** The particle kind of this name, or null (as getCMIParticle). */
        public static CMIParticle get(String name) {
            return getCMIParticle(name);
        }

        /** The kind's name as shown to players, e.g. "Happy Villager". */
        public String getName() {
            StringBuilder sb = new StringBuilder();
            for (String word : name().toLowerCase(Locale.ROOT).split("_")) {
                if (word.isEmpty())
                    continue;
                if (sb.length() > 0)
                    sb.append(' ');
                sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
            return sb.toString();
        }

        /** The item a picker shows for the kind. */
        public org.bukkit.inventory.ItemStack getIcon() {
            return new org.bukkit.inventory.ItemStack(org.bukkit.Material.FIREWORK_STAR);
        }

        /** The next kind (after the last, the first). */
        public CMIParticle getNextPartcileEffect() {
            return values()[(ordinal() + 1) % values().length];
        }

        /** The previous kind (before the first, the last). */
        public CMIParticle getPrevParticleEffect() {
            return values()[(ordinal() - 1 + values().length) % values().length];
        }

        /** A new effect of the named particle kind, or null when the name is unknown. */
        public static CMIEffect getCMIEffect(String name) {
            CMIParticle p = getCMIParticle(name);
            return p == null ? null : new CMIEffect(p);
        }
    }

    private static String simplify(String name) {
        String n = name.toLowerCase(Locale.ROOT).trim();
        if (n.startsWith("minecraft:"))
            n = n.substring("minecraft:".length());
        return n.replace("_", "").replace(" ", "").replace("-", "");
    }
}
