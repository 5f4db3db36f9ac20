package com.Quarilor.CMI.Modules.AStand;

import com.Quarilor.CMI.CMI;

import java.io.File;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

/**
 * Armor stand editing settings, read from Settings/ArmorStands.yml (written with its defaults
 * when missing): the smallest and largest scale an edited armor stand may get.
 */
public class ArmorStandManager {

    private static double armorStandsMinScale = 0.1;
    private static double armorStandsMaxScale = 3;

    private CMI plugin;

    public ArmorStandManager(CMI plugin) {
	this.plugin = plugin;
    }

    public void load() {
	ConfigReader c = new ConfigReader(new File(plugin.getDataFolder(), "Settings" + File.separator + "ArmorStands.yml"));
	c.addComment("Scale.Min", "Smallest scale an armor stand can be set to");
	armorStandsMinScale = c.get("Scale.Min", 0.1D);
	c.addComment("Scale.Max", "Largest scale an armor stand can be set to");
	armorStandsMaxScale = c.get("Scale.Max", 3D);
	c.save();
    }

    public static double getArmorStandsMinScale() {
	return armorStandsMinScale;
    }

    public static double getArmorStandsMaxScale() {
	return armorStandsMaxScale;
    }
}
