package com.Quarilor.CMI.Modules.Holograms;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Modules.ModuleHandling.CMIModule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Schedulers.CMITask;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Holograms, kept in Saves/Holograms.yml (Holograms.[name].Location as world;x;y;z, .Lines and the
 * settings) and shown to the players near them. Once a second every hologram is checked against
 * every online player, so players who come near see it and players who leave lose it.
 */
public class HologramManager {

    /** The text of the page switch line's part that goes to the previous page. */
    private final com.Quarilor.CMI.Components.CMIComponentRoot prevPageSection = new com.Quarilor.CMI.Components.CMIComponentRoot("&6<<< ");
    /** The text of the page switch line's part that goes to the next page. */
    private final com.Quarilor.CMI.Components.CMIComponentRoot nextPageSection = new com.Quarilor.CMI.Components.CMIComponentRoot(" &6>>>");

    public com.Quarilor.CMI.Components.CMIComponentRoot getPrevPageSection() {
	return prevPageSection;
    }

    public com.Quarilor.CMI.Components.CMIComponentRoot getNextPageSection() {
	return nextPageSection;
    }

    private CMI plugin;
    private final Map<String, CMIHologram> holograms = new LinkedHashMap<String, CMIHologram>();
    private CMITask task = null;

    public HologramManager(CMI plugin) {
	this.plugin = plugin;
    }

    private File getFile() {
	return new File(plugin.getDataFolder(), "Saves" + File.separator + "Holograms.yml");
    }

    public void load() {
	if (!CMIModule.holograms.isEnabled())
	    return;
	long time = System.currentTimeMillis();

	YamlConfiguration c = YamlConfiguration.loadConfiguration(getFile());
	ConfigurationSection section = c.getConfigurationSection("Holograms");
	if (section != null) {
	    for (String name : section.getKeys(false)) {
		CMIHologram holo = section.isConfigurationSection(name) ? CMIHologram.load(name, section.getConfigurationSection(name)) : null;
		if (holo == null) {
		    plugin.consoleMessage("&cHologram " + name + " has no valid location");
		    continue;
		}
		holograms.put(name.toLowerCase(), holo);
	    }
	}
	if (task == null)
	    task = CMIScheduler.scheduleSyncRepeatingTask(plugin, this::tick, 20L, 20L);
	plugin.consoleMessage("&3Loaded &6" + holograms.size() + " &3holograms (" + (System.currentTimeMillis() - time) + "ms)");
    }

    private void tick() {
	for (CMIHologram one : new ArrayList<CMIHologram>(holograms.values()))
	    one.tick();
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

    /**
     * Writes every persistent hologram to the holograms file.
     */
    public void save() {
	YamlConfiguration c = new YamlConfiguration();
	ConfigurationSection section = c.createSection("Holograms");
	for (CMIHologram one : holograms.values()) {
	    if (one.isPersistent())
		one.save(section.createSection(one.getName()));
	}
	try {
	    getFile().getParentFile().mkdirs();
	    c.save(getFile());
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    public CMIHologram getByName(String name) {
	return name == null ? null : holograms.get(name.toLowerCase());
    }

    /**
     * Adds the hologram (replacing one of the same name) and shows it to the players near it.
     */
    public void addHologram(CMIHologram holo) {
	CMIHologram old = holograms.put(holo.getName().toLowerCase(), holo);
	if (old != null && old != holo)
	    old.hide();
	addPlayersNearHolo(holo, false);
    }

    /**
     * Takes the hologram away from everybody and out of the saved ones.
     */
    public void removeHolo(CMIHologram holo) {
	holo.hide();
	holograms.remove(holo.getName().toLowerCase());
	save();
    }

    /**
     * Holograms in the location's world first, nearest first, then the rest.
     */
    public List<CMIHologram> getHologramsByDistance(Location loc) {
	List<CMIHologram> list = new ArrayList<CMIHologram>(holograms.values());
	list.sort(Comparator.comparingDouble(h -> h.getWorld() != null && loc.getWorld() != null && loc.getWorld().equals(h.getWorld()) ? h.getLocation().distance(loc)
	    : Double.MAX_VALUE));
	return list;
    }

    public List<CMIHologram> getHologramsByGroup(String group) {
	List<CMIHologram> list = new ArrayList<CMIHologram>();
	if (group == null)
	    return list;
	for (CMIHologram one : holograms.values()) {
	    if (group.equalsIgnoreCase(one.getGroup()))
		list.add(one);
	}
	return list;
    }

    /**
     * Puts the hologram into a group (an empty name takes it out) and saves.
     */
    public void groupHolo(CMIHologram holo, String group) {
	holo.setGroup(group == null || group.trim().isEmpty() ? null : group.trim());
	save();
    }

    /**
     * Moves the whole group so that its first hologram stands at loc; the others keep their
     * places relative to it.
     */
    public void relocateHologramGroup(Location loc, String group) {
	List<CMIHologram> list = getHologramsByGroup(group);
	if (list.isEmpty())
	    return;
	Vector shift = loc.toVector().subtract(list.get(0).getLocation().toVector());
	for (CMIHologram one : list) {
	    Location nLoc = one.getLocation().clone().add(shift);
	    nLoc.setWorld(loc.getWorld());
	    one.setLoc(nLoc);
	    addPlayersNearHolo(one, true);
	}
	save();
    }

    /**
     * Moves every hologram of the group by the vector.
     */
    public void shiftHologramGroup(Vector shift, String group) {
	for (CMIHologram one : getHologramsByGroup(group)) {
	    one.setLoc(one.getLocation().clone().add(shift));
	    addPlayersNearHolo(one, true);
	}
	save();
    }

    /**
     * Turns the group around center by the angle (degrees) and adds the angle to each one's yaw.
     */
    public void rotateHologramYawGroup(double angle, String group, Location center) {
	double rad = Math.toRadians(angle);
	Location c = center.clone();
	for (CMIHologram one : getHologramsByGroup(group)) {
	    Vector rel = one.getLocation().toVector().subtract(c.toVector()).rotateAroundY(rad);
	    one.setLoc(c.clone().add(rel));
	    one.setYaw((int) (((one.getYaw() + angle) % 360 + 360) % 360));
	    addPlayersNearHolo(one, true);
	}
	save();
    }

    /**
     * Takes the hologram away from every viewer and shows it anew to the players near it.
     */
    public void resetHoloForAllPlayers(CMIHologram holo) {
	holo.hide();
	addPlayersNearHolo(holo, false);
    }

    /**
     * Shows the hologram to every online player within its show range; with force, players who
     * already see it get it anew.
     */
    public void addPlayersNearHolo(CMIHologram holo, boolean force) {
	if (force)
	    holo.hide();
	for (Player one : Bukkit.getOnlinePlayers())
	    holo.checkPlayer(one);
    }

    /**
     * Sends the players within the hologram's update range its lines again; with force, anew.
     */
    public void addPlayersNearHoloExtra(CMIHologram holo, boolean force) {
	for (Player one : Bukkit.getOnlinePlayers()) {
	    if (holo.getAreaExtra() == null || !holo.getAreaExtra().containsLoc(one.getLocation()))
		continue;
	    if (force)
		holo.hide(one);
	    holo.update(one);
	}
    }

    /**
     * Works the show area out again from the hologram's place and show range.
     */
    public void recalculateChunks(CMIHologram holo) {
	holo.setArea(null);
	holo.getArea();
    }

    /**
     * Works the update area out again from the hologram's place and update range.
     */
    public void recalculateChunksExtra(CMIHologram holo) {
	holo.setAreaExtra(null);
	holo.getAreaExtra();
    }

    /**
     * Shows the player the interactable holograms anew, as they are now set.
     */
    public void recheckInteractableHolograms(Player player) {
	for (CMIHologram one : holograms.values()) {
	    if (one.isInteractable() && one.isShownTo(player.getUniqueId()))
		one.show(player);
	    else
		one.checkPlayer(player);
	}
    }

    public void openGui(Player player, CMIHologram holo) {
	if (player == null || holo == null)
	    return;
	HologramGUIEditor.openGui(player, holo);
    }
}
