package com.Quarilor.CMI.Modules.Warps;

import com.Quarilor.CMI.CMI;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import net.Quarilor.CMILib.Container.CMILocation;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The warps, kept in Saves/Warps.yml by name with world, position and facing.
 */
public class WarpManager {

    private final CMI plugin;
    private final Map<String, CmiWarp> warps = new LinkedHashMap<>();

    public WarpManager(CMI plugin) {
        this.plugin = plugin;
    }

    /**
     * Reads the warps from the file.
     */
    public void load() {
        long start = System.currentTimeMillis();
        warps.clear();
        File file = new File(plugin.getDataFolder(), "Saves" + File.separator + "Warps.yml");
        if (file.isFile()) {
            ConfigurationSection section = YamlConfiguration.loadConfiguration(file).getConfigurationSection("Warps");
            if (section != null) {
                for (String name : section.getKeys(false)) {
                    ConfigurationSection one = section.getConfigurationSection(name);
                    if (one == null || !one.isString("World"))
                        continue;
                    CMILocation loc = new CMILocation(one.getString("World"), one.getDouble("X"), one.getDouble("Y"), one.getDouble("Z"));
                    loc.setYaw((float) one.getDouble("Yaw"));
                    loc.setPitch((float) one.getDouble("Pitch"));
                    warps.put(name.toLowerCase(), new CmiWarp(name, loc));
                }
            }
        }
        plugin.loadMessage("-", warps.size() + " warps", System.currentTimeMillis() - start);
    }
}
