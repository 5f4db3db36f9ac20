package com.Quarilor.CMI.Modules.SpawnerCharge;

import com.Quarilor.CMI.CMI;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

/**
 * Spawner charges: how many spawners a player may take, refilled one at a time after a cool
 * down. The charge groups come from Settings/SpawnerCharges.yml; a player is in a group with the
 * cmi.spawnercharges.[group] permission (the one with most charges wins).
 */
public class SpawnerChargesManager {

    /**
     * One charge group: the most charges and the seconds until one more comes back.
     */
    public static class ChargeGroup {
        private final String name;
        private final int charges;
        private final int cooldown;

        public ChargeGroup(String name, int charges, int cooldown) {
            this.name = name;
            this.charges = charges;
            this.cooldown = cooldown;
        }

        public String getName() {
            return name;
        }

        public int getCharges() {
            return charges;
        }

        public int getCooldown() {
            return cooldown;
        }
    }

    private static final String fileName = "SpawnerCharges.yml";

    private final CMI plugin;
    private final Map<String, ChargeGroup> groups = new LinkedHashMap<>();

    public SpawnerChargesManager(CMI plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    private void loadConfig() {
        ConfigReader c = new ConfigReader(plugin, "Settings" + File.separator + fileName);
        groups.clear();
        c.addComment("Groups", "Charge groups. A player gets one with the cmi.spawnercharges.[group] permission",
            "Charges is how many spawners can be taken, Cooldown the seconds until one charge comes back");
        if (!c.getC().isConfigurationSection("Groups")) {
            c.get("Groups.default.Charges", 3);
            c.get("Groups.default.Cooldown", 3600);
        }
        for (String one : c.getC().getConfigurationSection("Groups").getKeys(false)) {
            int charges = c.get("Groups." + one + ".Charges", 1);
            int cooldown = c.get("Groups." + one + ".Cooldown", 3600);
            groups.put(one.toLowerCase(), new ChargeGroup(one, charges, cooldown));
        }
        c.save();
    }

    /**
     * The player's charge group, or null without one.
     */
    public ChargeGroup getGroup(Player player) {
        if (player == null)
            return null;
        ChargeGroup best = null;
        for (ChargeGroup one : groups.values()) {
            if (!player.hasPermission("cmi.spawnercharges." + one.getName().toLowerCase()))
                continue;
            if (best == null || one.getCharges() > best.getCharges())
                best = one;
        }
        return best;
    }

    /**
     * Makes the spawner block spawn the given entity type; false when the block is no spawner.
     */
    public boolean changeSpawnerType(Block block, EntityType type) {
        if (block == null || type == null)
            return false;
        BlockState state = block.getState();
        if (!(state instanceof CreatureSpawner))
            return false;
        CreatureSpawner spawner = (CreatureSpawner) state;
        spawner.setSpawnedType(type);
        spawner.update(true);
        return true;
    }
}
