/*
 * Reads the sign entries of the save file into memory, each direct key under Signs mapped to its
 * Commands list; load may be called again and rebuilds the map from the file each time.
 */
package com.Quarilor.CMI.Modules.Signs;

import com.Quarilor.CMI.CMI;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Interactive signs: signs that run commands when used, kept in Saves/Signs.yml by their place
 * (world;x;y;z) with their command list.
 */
public class SignManager {

    private final CMI plugin;
    private final Map<String, List<String>> signs = new HashMap<>();

    public SignManager(CMI plugin) {
        this.plugin = plugin;
    }

    public void load() {
        // Cleared first, so a reload drops signs gone from the file, and a missing file or Signs
        // section leaves no signs at all.
        signs.clear();
        File file = new File(plugin.getDataFolder(), "Saves" + File.separator + "Signs.yml");
        if (!file.isFile())
            return;
        ConfigurationSection section = YamlConfiguration.loadConfiguration(file).getConfigurationSection("Signs");
        if (section == null)
            return;
        // A key without a Commands list gets an empty list.
        for (String key : section.getKeys(false))
            signs.put(key, section.getStringList(key + ".Commands"));
        plugin.consoleMessage("&3Loaded &6" + signs.size() + " &3interactive signs");
    }
}
