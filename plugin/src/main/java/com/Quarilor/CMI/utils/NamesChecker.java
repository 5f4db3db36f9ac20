package com.Quarilor.CMI.utils;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The names each player had on this server, with when each was taken up. Kept in
 * Saves/NameHistory.yml as UUID: {name: time}; the first name known has time 0 (the original).
 */
public class NamesChecker {

    private CMI plugin;

    public NamesChecker(CMI plugin) {
	this.plugin = plugin;
    }

    private File getFile() {
	return new File(plugin.getDataFolder(), "Saves" + File.separator + "NameHistory.yml");
    }

    /**
     * Notes that the player of that UUID now goes by newName instead of oldName (null when the old
     * name is not known).
     */
    public synchronized void addName(UUID uuid, String oldName, String newName) {
	if (uuid == null || newName == null)
	    return;
	File file = getFile();
	YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
	String path = uuid.toString();
	if (oldName != null && !cfg.isSet(path))
	    cfg.set(path + "." + oldName, 0L);
	if (!newName.equals(oldName)) {
	    cfg.set(path + "." + newName, null);
	    cfg.set(path + "." + newName, System.currentTimeMillis());
	}
	try {
	    file.getParentFile().mkdirs();
	    cfg.save(file);
	} catch (IOException e) {
	    plugin.consoleMessage("&cCould not save " + file.getName() + ": " + e.getMessage());
	}
    }

    /**
     * The player's names in the order taken up, each with the time it was taken up (0 for the
     * original). Just the current name when no change is known; empty for a player never seen here.
     */
    public synchronized LinkedHashMap<String, Long> getWithTime(OfflinePlayer player) {
	LinkedHashMap<String, Long> names = new LinkedHashMap<String, Long>();
	if (player == null)
	    return names;
	CMIUser user = plugin.getPlayerManager().getUser(player.getUniqueId());
	if (user == null && player.getName() != null)
	    user = plugin.getPlayerManager().getByName(player.getName());
	if (user == null)
	    return names;
	ConfigurationSection section = YamlConfiguration.loadConfiguration(getFile()).getConfigurationSection(user.getUniqueId().toString());
	if (section != null)
	    for (String name : section.getKeys(false))
		names.put(name, section.getLong(name));
	if (names.isEmpty() && user.getName() != null)
	    names.put(user.getName(), 0L);
	return names;
    }
}
