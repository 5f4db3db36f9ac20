package com.Quarilor.CMI.Modules.Kits;

import com.Quarilor.CMI.CMI;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Items.CMIItemStack;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Kits, read from Kits/Kits.yml (older set-ups keep them in Saves/Kits.yml or kits.yml). Each kit
 * lists its items as "type[:data] [amount]", its console commands ([playerName] is the taker) and
 * its delay in seconds.
 */
public class KitsManager {

    private CMI plugin;
    private final Map<String, Kit> kits = new LinkedHashMap<String, Kit>();

    public KitsManager(CMI plugin) {
	this.plugin = plugin;
    }

    private File getFile() {
	File file = new File(plugin.getDataFolder(), "Kits" + File.separator + "Kits.yml");
	if (file.isFile())
	    return file;
	File old = new File(plugin.getDataFolder(), "Saves" + File.separator + "Kits.yml");
	if (old.isFile())
	    return old;
	old = new File(plugin.getDataFolder(), "kits.yml");
	if (old.isFile())
	    return old;
	return file;
    }

    public void load() {
	long time = System.currentTimeMillis();
	kits.clear();
	File file = getFile();
	file.getParentFile().mkdirs();
	ConfigReader c = new ConfigReader(file);
	ConfigurationSection section = c.getC().getConfigurationSection("Kits");
	if (section != null) {
	    for (String name : section.getKeys(false)) {
		String p = "Kits." + name + ".";
		Kit kit = new Kit(name);
		for (String one : c.get(p + "Items", new ArrayList<String>())) {
		    String[] split = one.trim().split(" ");
		    CMIItemStack item = plugin.getItemManager().getItem(split[0]);
		    if (item == null) {
			plugin.consoleMessage("&cUnknown item " + split[0] + " in kit " + name);
			continue;
		    }
		    int amount = 1;
		    if (split.length > 1) {
			try {
			    amount = Math.max(1, Integer.parseInt(split[1]));
			} catch (NumberFormatException e) {
			}
		    }
		    item.setAmount(amount);
		    kit.getItems().add(item.getItemStack());
		}
		kit.getCommands().addAll(c.get(p + "Commands", new ArrayList<String>()));
		kit.setDelay(c.get(p + "Delay", 0));
		kits.put(name.toLowerCase(), kit);
	    }
	}
	plugin.consoleMessage("&3Loaded &6" + kits.size() + " &3kits (" + (System.currentTimeMillis() - time) + "ms)");
    }

    public Kit getKit(String name) {
	return name == null ? null : kits.get(name.toLowerCase());
    }
}
