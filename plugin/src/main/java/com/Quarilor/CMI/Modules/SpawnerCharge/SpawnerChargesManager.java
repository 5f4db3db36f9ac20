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
     * Opens the window of creature types a spawner can spawn, 45 a page (the page from 1); a click on
     * one sets the spawner the player looks at to it, as /cmi spawner [type] does.
     */
    public void openSpawnerPickerUI(Player player, int page) {
        java.util.List<EntityType> types = new java.util.ArrayList<>();
        for (EntityType one : EntityType.values())
            if (one.isAlive() && one.isSpawnable() && one != EntityType.PLAYER)
                types.add(one);
        types.sort(java.util.Comparator.comparing(Enum::name));
        int pages = Math.max(1, (types.size() + 44) / 45);
        int current = Math.max(1, Math.min(page, pages));
        net.Quarilor.CMILib.GUI.CMIGui gui = new net.Quarilor.CMILib.GUI.CMIGui(player);
        gui.setTitle(com.Quarilor.CMI.Locale.CMILC.getIM("spawner", "pickOne"));
        gui.setInvSize(net.Quarilor.CMILib.GUI.GUIManager.GUIRows.r6);
        int slot = 0;
        for (EntityType one : types.subList((current - 1) * 45, Math.min(types.size(), current * 45))) {
            net.Quarilor.CMILib.Items.CMIMaterial egg = net.Quarilor.CMILib.Items.CMIMaterial.get(one.name() + "_SPAWN_EGG");
            gui.addButton(new net.Quarilor.CMILib.GUI.CMIGuiButton(slot++, egg == null || egg.isNone() ? net.Quarilor.CMILib.Items.CMIMaterial.SPAWNER : egg,
                net.Quarilor.CMILib.Entities.CMIEntityType.getByType(one).getTranslatedName()) {
                @Override
                public void click(net.Quarilor.CMILib.GUI.GUIManager.GUIClickType type) {
                    player.closeInventory();
                    plugin.performCommand(player, com.Quarilor.CMI.commands.list.spawner.class, one.name().toLowerCase());
                }
            });
        }
        if (current > 1)
            gui.addButton(new net.Quarilor.CMILib.GUI.CMIGuiButton(45, net.Quarilor.CMILib.Items.CMIMaterial.ARROW, "<< " + (current - 1)) {
                @Override
                public void click(net.Quarilor.CMILib.GUI.GUIManager.GUIClickType type) {
                    openSpawnerPickerUI(player, current - 1);
                }
            });
        if (current < pages)
            gui.addButton(new net.Quarilor.CMILib.GUI.CMIGuiButton(53, net.Quarilor.CMILib.Items.CMIMaterial.ARROW, (current + 1) + " >>") {
                @Override
                public void click(net.Quarilor.CMILib.GUI.GUIManager.GUIClickType type) {
                    openSpawnerPickerUI(player, current + 1);
                }
            });
        gui.fillEmptyButtons();
        gui.open();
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
