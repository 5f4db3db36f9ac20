package com.Quarilor.CMI.Modules.Skins;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Skins known by name, kept in Saves/Skins.yml as the address of their image (Url), so a skin can
 * be put on without asking the account service again; settings in Settings/Skins.yml. A skin not
 * known here nor worn by an online player of that name would need the account service, which
 * this server does not reach: applying it fails.
 */
public class SkinManager {

    private final CMI plugin;
    private final Map<String, URL> skins = new HashMap<>();
    private boolean steveOnOff = false;
    private boolean requireSpecificPerm = false;

    public SkinManager(CMI plugin) {
	this.plugin = plugin;
    }

    private File getFile() {
	return new File(plugin.getDataFolder(), "Saves" + File.separator + "Skins.yml");
    }

    public void load() {
	ConfigReader c = new ConfigReader(new File(plugin.getDataFolder(), "Settings" + File.separator + "Skins.yml"));
	c.addComment("SteveOnOff", "'skin off' takes the skin away altogether; otherwise it puts back the skin of the player's own name");
	steveOnOff = c.get("SteveOnOff", false);
	c.addComment("RequireSpecificPerm", "Each skin needs its own cmi.command.skin.perm.[skinName] permission");
	requireSpecificPerm = c.get("RequireSpecificPerm", false);
	c.save();

	skins.clear();
	File file = getFile();
	if (!file.isFile())
	    return;
	ConfigurationSection section = YamlConfiguration.loadConfiguration(file).getConfigurationSection("Skins");
	if (section == null)
	    return;
	for (String name : section.getKeys(false)) {
	    try {
		skins.put(name.toLowerCase(), new URL(section.getString(name + ".Url", "")));
	    } catch (MalformedURLException e) {
		plugin.consoleMessage("&cSkin " + name + " has no valid Url");
	    }
	}
    }

    private void save() {
	YamlConfiguration conf = YamlConfiguration.loadConfiguration(getFile());
	for (Map.Entry<String, URL> one : skins.entrySet())
	    conf.set("Skins." + one.getKey() + ".Url", one.getValue().toString());
	try {
	    getFile().getParentFile().mkdirs();
	    conf.save(getFile());
	} catch (IOException e) {
	    plugin.consoleMessage("&cSkins could not be saved: " + e.getMessage());
	}
    }

    public boolean isSteveOnOff() {
	return steveOnOff;
    }

    public boolean isRequireSpecificPerm() {
	return requireSpecificPerm;
    }

    /** Forgets the skin of that name, so it is looked up again next time; Saves/Skins.yml keeps it for when the lookup finds none. */
    public void removeSkinFromCache(String name) {
	if (name != null)
	    skins.remove(name.toLowerCase());
    }

    /**
     * Puts the named skin on the player, on the main thread; the future tells whether it could.
     * A skin named after a player is known once that player was seen online with it. For no player, or
     * one that is offline, it only tells whether the skin is known, to be put on at join.
     */
    public CompletableFuture<Boolean> applySkinAsync(Player player, String skinName) {
	CompletableFuture<Boolean> result = new CompletableFuture<>();
	if (skinName == null) {
	    result.complete(false);
	    return result;
	}
	URL url = skins.get(skinName.toLowerCase());
	if (url == null) {
	    url = CMILib.getInstance().getSkinManager().getSkin(skinName);
	    if (url != null) {
		skins.put(skinName.toLowerCase(), url);
		save();
	    } else {
		try {
		    url = new URL(YamlConfiguration.loadConfiguration(getFile()).getString("Skins." + skinName.toLowerCase() + ".Url", ""));
		    skins.put(skinName.toLowerCase(), url);
		} catch (MalformedURLException e) {
		}
	    }
	}
	if (url == null || player == null || !player.isOnline()) {
	    result.complete(url != null);
	    return result;
	}
	URL skin = url;
	CMIScheduler.runTask(plugin, () -> {
	    if (!player.isOnline()) {
		result.complete(false);
		return;
	    }
	    com.destroystokyo.paper.profile.PlayerProfile profile = player.getPlayerProfile();
	    org.bukkit.profile.PlayerTextures textures = profile.getTextures();
	    textures.setSkin(skin);
	    profile.setTextures(textures);
	    player.setPlayerProfile(profile);
	    result.complete(true);
	});
	return result;
    }

    /** Puts the user's chosen skin back on when the player joins. */
    public void applyUserSkin(CMIUser user) {
	if (user.getSkin() != null && user.isOnline())
	    applySkinAsync(user.getPlayer(), user.getSkin());
    }
}
