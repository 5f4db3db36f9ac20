package com.Quarilor.CMI.Modules.Skins;

import com.Quarilor.CMI.CMI;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Skins known by name, kept in Saves/Skins.yml as their texture value and signature, so a skin
 * can be put on without asking the account service again.
 */
public class SkinManager {

    private final CMI plugin;
    private final Map<String, String[]> skins = new HashMap<>();

    public SkinManager(CMI plugin) {
        this.plugin = plugin;
    }

    public void load() {
        skins.clear();
        File file = new File(plugin.getDataFolder(), "Saves" + File.separator + "Skins.yml");
        if (!file.isFile())
            return;
        ConfigurationSection section = YamlConfiguration.loadConfiguration(file).getConfigurationSection("Skins");
        if (section == null)
            return;
        for (String name : section.getKeys(false))
            skins.put(name.toLowerCase(), new String[] { section.getString(name + ".Value"), section.getString(name + ".Signature") });
    }
}
