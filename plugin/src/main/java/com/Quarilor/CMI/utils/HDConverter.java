/*
 * Turns each top-level section of another plugin's database.yml into a CMI hologram, skipping
 * entries whose world is not loaded or whose name already exists. Placeholders in lines become
 * symbol characters, and the hologram manager is saved once at the end with a count of imported
 * holograms.
 */
package com.Quarilor.CMI.utils;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Modules.Holograms.CMIHologram;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class HDConverter {

	public static void convert(CommandSender sender) {
		File oFile = new File("plugins" + File.separator + "HolographicDisplays" + File.separator + "database.yml");

		if (!oFile.exists()) {
			CMI.getInstance().info("importfrom", sender, "HDfile");
			return;
		}

		YamlConfiguration fileC = YamlConfiguration.loadConfiguration(oFile);

		int co = 0;

		for (String ofileName : fileC.getKeys(false)) {
			try {
				ConfigurationSection cs = fileC.getConfigurationSection(ofileName);
				if (!cs.contains("location"))
					continue;
				// Spaces are removed before splitting on commas, so "world, 10.5, 64, -3" gives
				// world name world and coordinates 10.5, 64 and -3; fewer than four parts or a
				// non-number throws and is reported as HDfailed.
				String location = cs.getString("location").replace(" ", "");
				String[] olocation = location.split(",");

				World w = Bukkit.getWorld(olocation[0]);
				if (w == null)
					continue;
				double x = Double.parseDouble(olocation[1]);
				double y = Double.parseDouble(olocation[2]);
				double z = Double.parseDouble(olocation[3]);
				Location loc = new Location(w, x, y, z);
				CMIHologram hologram = new CMIHologram(ofileName, loc);
				hologram.makePersistent();

				if (cs.contains("lines")) {
					// Lines may be a list or a single string, which becomes a one-line list.
					if (cs.isList("lines")) {
						hologram.setLines(cs.getStringList("lines"));
					}
					if (cs.isString("lines")) {
						hologram.setLines(new ArrayList<String>(Arrays.asList(cs.getString("lines"))));
					}
					String[] lines = hologram.getLines().toArray(new String[0]);
					for (int i = 0; i < lines.length; i++) {
						// Bracket placeholders are replaced by Unicode symbol characters before
						// the lines are stored back.
						lines[i] = lines[i].replace("[x]", "\u2588").replace("[/]", "\u258C").replace("[.]", "\u2591")
								.replace("[..]", "\u2592").replace("[...]", "\u2593").replace("[p]", "\u2022")
								.replace("[|]", "\u23B9");
					}
					hologram.setLines(lines);
				}

				// Checked after the hologram is built, so a duplicate name is reported with
				// HDexist and neither added nor counted.
				if (CMI.getInstance().getHologramManager().getByName(ofileName) != null) {
					CMI.getInstance().info("importfrom", sender, "HDexist", "[name]", ofileName);
					continue;
				}

				CMI.getInstance().getHologramManager().addHologram(hologram);
				co++;
			} catch (Exception e) {
				CMI.getInstance().info("importfrom", sender, "HDfailed", "[name]", ofileName);
			}
		}

		CMI.getInstance().info("importfrom", sender, "HDimported", "[amount]", co);
		CMI.getInstance().getHologramManager().save();
	}
}
