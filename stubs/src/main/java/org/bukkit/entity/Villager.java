// Stand-in for the game server API (org.bukkit.entity): a villager.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.Merchant;

/**
 * Unlike Bukkit, where Villager extends AbstractVillager, this stub extends Ageable and Merchant
 * directly, so a Villager here is no AbstractVillager.
 */
public interface Villager extends Ageable, Merchant {
    Profession getProfession();

    void setProfession(Profession profession);

    Type getVillagerType();

    void setVillagerType(Type type);

    /** 1 (novice) to 5 (master). */
    int getVillagerLevel();

    void setVillagerLevel(int level);

    int getVillagerExperience();

    void setVillagerExperience(int experience);

    enum Profession implements Keyed {
        NONE,
        ARMORER,
        BUTCHER,
        CARTOGRAPHER,
        CLERIC,
        FARMER,
        FISHERMAN,
        FLETCHER,
        LEATHERWORKER,
        LIBRARIAN,
        MASON,
        NITWIT,
        SHEPHERD,
        TOOLSMITH,
        WEAPONSMITH;

        @Override
        public NamespacedKey getKey() {
            return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
        }
    }

    enum Type implements Keyed {
        DESERT,
        JUNGLE,
        PLAINS,
        SAVANNA,
        SNOW,
        SWAMP,
        TAIGA;

        @Override
        public NamespacedKey getKey() {
            return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
        }
    }
}
