package com.Quarilor.CMI.Modules.Holograms;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Modules.ModuleHandling.CMIModule;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.Quarilor.CMILib.Container.CMILocation;
import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Holograms, read from Saves/Holograms.yml (Holograms.[name].Location as world;x;y;z and
 * Holograms.[name].Lines) and shown in their worlds. Line spacing comes from
 * Settings/Holograms.yml.
 */
public class HologramManager {

    private CMI plugin;
    private double lineSpacing = 0.28;
    private final Map<String, CMIHologram> holograms = new LinkedHashMap<String, CMIHologram>();

    public HologramManager(CMI plugin) {
	this.plugin = plugin;
    }

    public void load() {
	if (!CMIModule.holograms.isEnabled())
	    return;
	long time = System.currentTimeMillis();

	ConfigReader s = new ConfigReader(new File(plugin.getDataFolder(), "Settings" + File.separator + "Holograms.yml"));
	s.addComment("LineSpacing", "Distance (blocks) between hologram lines");
	lineSpacing = s.get("LineSpacing", 0.28D);
	s.save();

	ConfigReader c = new ConfigReader(new File(plugin.getDataFolder(), "Saves" + File.separator + "Holograms.yml"));
	ConfigurationSection section = c.getC().getConfigurationSection("Holograms");
	if (section != null) {
	    for (String name : section.getKeys(false)) {
		CMILocation loc = CMILocation.fromString(section.getString(name + ".Location"));
		if (loc == null) {
		    plugin.consoleMessage("&cHologram " + name + " has no valid location");
		    continue;
		}
		CMIHologram holo = new CMIHologram(name, loc, section.getStringList(name + ".Lines"));
		holograms.put(name.toLowerCase(), holo);
		holo.show(lineSpacing);
	    }
	}
	plugin.consoleMessage("&3Loaded &6" + holograms.size() + " &3holograms (" + (System.currentTimeMillis() - time) + "ms)");
    }

    /**
     * Removes every shown hologram and loads them again.
     */
    public void reload() {
	for (CMIHologram one : new ArrayList<CMIHologram>(holograms.values()))
	    one.hide();
	holograms.clear();
	load();
    }

    public CMIHologram getByName(String name) {
	return name == null ? null : holograms.get(name.toLowerCase());
    }
}
