/*
 * Loads warning categories and warning-count command lists from the plugin config, then answers
 * lookups over both. loadConfig clears and rebuilds the two maps, so the getters return data only
 * after it has run. It always adds a Default category, then either the configured categories or
 * four built-in ones, and likewise configured or three built-in command thresholds. Categories are
 * keyed by lower-cased name, so lookups ignore case, while command lists are keyed by a warning
 * count.
 */
package com.Quarilor.CMI.Modules.Warnings;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.Snd;
import net.Quarilor.CMILib.FileHandler.ConfigReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;

public class WarningManager {
    private CMI plugin;
    /**
     * Insertion order is kept, so range lookups return commands in config order rather than sorted
     * by count.
     */
    private LinkedHashMap<Integer, List<String>> commands = new LinkedHashMap<Integer, List<String>>();

    private HashMap<String, CMIWarningCategory> Categories = new HashMap<String, CMIWarningCategory>();

    public WarningManager(CMI plugin) {
	this.plugin = plugin;
    }

    public void loadConfig() {

	Long startTime = System.currentTimeMillis();
	commands.clear();
	Categories.clear();
	ConfigReader c = CMI.getInstance().getConfigManager().getConfig();

	CMIWarningCategory cat = new CMIWarningCategory("Default");
	// LifeTime is given in seconds and stored in milliseconds; the fallback 86400 s becomes
	// 86,400,000 ms, and the 1000L factor makes the product a long.
	cat.setLifeTime(c.get("Warnings.Default.LifeTime", 24 * 60 * 60) * 1000L);
	cat.setPoints(c.get("Warnings.Default.Points", 1));
	cat.setDefaultReason(c.get("Warnings.Default.DefaultReason", "&7Violated server rules"));
	// Because keys are lower-cased, getCategory("DEFAULT") finds this entry; a configured category
	// named default in any case is put later and replaces it.
	Categories.put(cat.getName().toLowerCase(), cat);

	if (c.getC().isConfigurationSection("Warnings.Categories")) {
	    for (String one : c.getC().getConfigurationSection("Warnings.Categories").getKeys(false)) {
		// An entry whose values throw is skipped and loading goes on with the next key.
		try {
		    cat = new CMIWarningCategory(one);
		    // Fallbacks here differ from Default: 600 s, or 600,000 ms, and 5 points.
		    cat.setLifeTime(c.get("Warnings.Categories." + one + ".LifeTime", 10 * 60) * 1000L);
		    cat.setPoints(c.get("Warnings.Categories." + one + ".Points", 5));
		    cat.setDefaultReason(c.get("Warnings.Categories." + one + ".DefaultReason", "&7Violated server rules"));
		    Categories.put(cat.getName().toLowerCase(), cat);
		} catch (Exception e) {
		}
	    }
	} else {
	    // Without a Categories section, four built-in categories are added, each still read
	    // through c.get so single values can be overridden.
	    cat = new CMIWarningCategory("Swear");
	    cat.setLifeTime(c.get("Warnings.Categories.Swear.LifeTime", 24 * 60 * 60) * 1000L);
	    cat.setPoints(c.get("Warnings.Categories.Swear.Points", 3));
	    cat.setDefaultReason(c.get("Warnings.Categories.Swear.DefaultReason", "&7Swearing"));
	    Categories.put(cat.getName().toLowerCase(), cat);

	    cat = new CMIWarningCategory("Grief");
	    cat.setLifeTime(c.get("Warnings.Categories.Grief.LifeTime", 24 * 60 * 60) * 1000L);
	    cat.setPoints(c.get("Warnings.Categories.Grief.Points", 10));
	    cat.setDefaultReason(c.get("Warnings.Categories.Grief.DefaultReason", "&7Griefing"));
	    Categories.put(cat.getName().toLowerCase(), cat);

	    cat = new CMIWarningCategory("Bug");
	    cat.setLifeTime(c.get("Warnings.Categories.Bug.LifeTime", 24 * 60 * 60) * 1000L);
	    cat.setPoints(c.get("Warnings.Categories.Bug.Points", 30));
	    cat.setDefaultReason(c.get("Warnings.Categories.Bug.DefaultReason", "&7Using bugs"));
	    Categories.put(cat.getName().toLowerCase(), cat);

	    cat = new CMIWarningCategory("Cheat");
	    cat.setLifeTime(c.get("Warnings.Categories.Cheat.LifeTime", 24 * 60 * 60) * 1000L);
	    cat.setPoints(c.get("Warnings.Categories.Cheat.Points", 50));
	    cat.setDefaultReason(c.get("Warnings.Categories.Cheat.DefaultReason", "&7Using cheats"));
	    Categories.put(cat.getName().toLowerCase(), cat);
	}

	plugin.consoleMessage(new StringBuilder("Loaded (").append(Categories.size()).append(") warning categories into memory. Took &6").append(System.currentTimeMillis() - startTime).append("ms")
	    .toString());

	Long cStart = System.currentTimeMillis();
	if (c.getC().isConfigurationSection("Warnings.Perform")) {
	    for (String one : c.getC().getConfigurationSection("Warnings.Perform").getKeys(false)) {
		try {
		    // Keys must parse as integers; a key such as abc throws NumberFormatException and is
		    // skipped.
		    commands.put(Integer.parseInt(one), c.get("Warnings.Perform." + one, Arrays.asList("")));
		} catch (Exception e) {
		}
	    }
	} else {
	    // Built-in thresholds at 3, 5 and 10 warnings.
	    commands.put(3, c.get("Warnings.Perform.3", Arrays.asList("cmi mute [playerName] 10m", "cmi msg [playerName] !&cMuted for &710 &cminutes for getting &73 &cwarnings!")));
	    commands.put(5, c.get("Warnings.Perform.5", Arrays.asList("cmi kick [playerName] &cKicked for getting 5 warnings!")));
	    commands.put(10, c.get("Warnings.Perform.10", Arrays.asList("cmi tempban [playerName] 5m &cTemporary banned for getting 10 warnings!")));
	}
	plugin.consoleMessage(new StringBuilder("Loaded (").append(commands.size()).append(") warning commands into memory. Took &6").append(System.currentTimeMillis() - cStart).append("ms").toString());
    }

    public CMIWarningCategory getDefaultCategory() {
	return Categories.get("default");
    }

    public CMIWarningCategory getCategory(String name) {
	if (name == null)
	    return null;
	return Categories.get(name.toLowerCase());
    }

    /**
     * Gathers commands for every threshold from min to max inclusive; with thresholds 3, 5 and 10,
     * min 4 and max 10 return the commands of 5 and 10.
     */
    public List<String> getCommandsByWarns(Player player, int min, int max) {
	List<String> ls = new ArrayList<String>();
	Snd snd = new Snd();

	snd.setSource(player);
	snd.setTarget(player);

	for (Map.Entry<Integer, List<String>> one : commands.entrySet()) {
	    if (one.getKey() < min || one.getKey() > max)
		continue;
	    // Each list is copied before going to getLM().updateSnd, with the player as both source
	    // and target of snd.
	    ls.addAll(plugin.getLM().updateSnd(snd, new ArrayList<String>(one.getValue())));
	}
	return ls;
    }

    public List<String> getCommandsByWarns(int warns) {
	// Exact match only; returns null when no threshold equals warns, otherwise a copy the caller
	// may change freely.
	return commands.get(warns) != null ? new ArrayList<String>(commands.get(warns)) : null;
    }

    public HashMap<String, CMIWarningCategory> getCategories() {
	// The live map is returned, so caller changes affect later lookups until loadConfig clears it.
	return Categories;
    }
}
