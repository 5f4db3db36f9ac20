/*
 * Keeps portals in memory under lower-cased names, read from and written back to a YAML file, and
 * indexes them by chunk so that finding a location's portal tests only the portals listed for its
 * chunk. load fills the portal map and then rebuilds the chunk index, while addPortal,
 * removePortal and forceUpdate keep the index in step for single portals. A repeating task started
 * by handlePortalVisualizerUpdates draws particles and records, per player, the portal names drawn
 * for them. Portals whose world is missing at load time are held as raw sections, so saving writes
 * them back instead of dropping them.
 */
package com.Quarilor.CMI.Modules.Portals;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.Quarilor.CMILib.Container.CMILocation;
import net.Quarilor.CMILib.Effects.CMIEffect;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Schedulers.CMITask;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Portals, kept in Saves/Portals.yml by name: their area (World, From x;y;z, To x;y;z), teleport
 * and safe locations (world;x;y;z;yaw;pitch), proxy target, commands, permission rules and how
 * their particles are shown to players within their activation range.
 */
public class PortalManager {

    private final CMI plugin;
    /**
     * Keys are lower-cased names, so lookups ignore case; the LinkedHashMap keeps file order, and
     * savePortals writes in that order.
     */
    private final Map<String, CMIPortal> portals = new LinkedHashMap<>();
    /** Portals by the chunks within their activation range. */
    private final Map<CuboidArea.ChunkRef, Set<CMIPortal>> byChunk = new HashMap<>();
    /** The portals each player is near (sees the particles of). */
    private final Map<UUID, Set<String>> nearPortals = new ConcurrentHashMap<>();
    /** The portal each player was last inside of. */
    private final Map<UUID, String> lastPortalInRange = new ConcurrentHashMap<>();
    /**
     * The repeating particle task, or null when none runs; each call to
     * handlePortalVisualizerUpdates replaces it.
     */
    private CMITask visualizer = null;
    /** Saved portals whose world was not loaded when they were read, kept to be written back. */
    private final Map<String, ConfigurationSection> unloaded = new LinkedHashMap<>();

    public PortalManager(CMI plugin) {
	this.plugin = plugin;
    }

    private File getFile() {
	return new File(plugin.getDataFolder(), "Saves" + File.separator + "Portals.yml");
    }

    /**
     * Reads the first three ';'-separated numbers as x, y, z in the given world and ignores any
     * extra parts, so "10;64;-3" gives (10.0, 64.0, -3.0). Null text or fewer than three parts
     * gives null, and a part that is not a number throws NumberFormatException, which load catches
     * for that portal.
     */
    private static Location parse(World world, String text) {
	if (text == null)
	    return null;
	String[] split = text.split(";");
	if (split.length < 3)
	    return null;
	return new Location(world, Double.parseDouble(split[0]), Double.parseDouble(split[1]), Double.parseDouble(split[2]));
    }

    /**
     * Both maps are cleared first, so a reload does not keep portals that were deleted from the
     * file; a missing file or Portals section leaves no portals.
     */
    public void load() {
	portals.clear();
	unloaded.clear();
	File file = getFile();
	if (file.isFile()) {
	    ConfigurationSection section = YamlConfiguration.loadConfiguration(file).getConfigurationSection("Portals");
	    if (section != null) {
		for (String name : section.getKeys(false)) {
		    ConfigurationSection one = section.getConfigurationSection(name);
		    if (one == null)
			continue;
		    // A failure while reading one portal is reported and that portal is skipped, so one
		    // bad entry does not stop the others from loading.
		    try {
			CMIPortal portal = read(name, one);
			if (portal != null)
			    portals.put(name.toLowerCase(), portal);
		    } catch (Exception e) {
			plugin.consoleMessage("&cPortal " + name + " could not be read: " + e.getMessage());
		    }
		}
	    }
	}
	// The chunk index is rebuilt only after every portal is read, because this method clears it
	// and refills it from the whole map.
	recalculateChunks();
	plugin.consoleMessage("&3Loaded &6" + portals.size() + " &3portals");
    }

    /**
     * Builds a portal from its saved section, with a default for each absent key. Returns null
     * when the world is not loaded, keeping the raw section in unloaded under its name as written,
     * or when From or To is missing or too short.
     */
    private CMIPortal read(String name, ConfigurationSection one) {
	World world = Bukkit.getWorld(one.getString("World", ""));
	if (world == null) {
	    plugin.consoleMessage("&cPortal " + name + " is in a world that is not loaded");
	    unloaded.put(name, one);
	    return null;
	}
	Location from = parse(world, one.getString("From"));
	Location to = parse(world, one.getString("To"));
	if (from == null || to == null)
	    return null;
	CMIPortal portal = new CMIPortal();
	portal.setName(name);
	// CuboidArea orders the two corners into min and max, so it does not matter which corner was
	// saved as From.
	portal.setArea(new CuboidArea(world, from, to), false);
	portal.setEnabled(one.getBoolean("Enabled", true));
	portal.setTpLoc(CMILocation.fromString(one.getString("TpLoc")));
	portal.setSafeLoc(CMILocation.fromString(one.getString("SafeLoc")));
	portal.setBungeeServer(one.getString("Bungee.Server"));
	portal.setBungeeLocation(one.getString("Bungee.Location"));
	portal.setToExactBungeeLocation(one.getBoolean("Bungee.Exact", true));
	portal.setCommands(new ArrayList<>(one.getStringList("Commands")));
	portal.setPerformCommandsWithoutTp(one.getBoolean("PerformCommandsWithoutTp", false));
	portal.setRequiresPermission(one.getBoolean("RequiresPermission", false));
	portal.setKickBack(one.getBoolean("KickBack", false));
	portal.setInformOnMissingPerm(one.getBoolean("InformOnMissingPerm", true));
	portal.setCancelCmdWarmup(one.getBoolean("CancelCmdWarmup", true));
	portal.setShowParticles(one.getBoolean("Particles.Show", true));
	CMIEffect effect = CMIEffect.deserialize(one.getString("Particles.Effect"));
	if (effect != null)
	    portal.setCMIEffect(effect);
	portal.setParticleAmount(one.getInt("Particles.Amount", 5));
	portal.setPercentToHide(one.getInt("Particles.PercentToHide", 0));
	// valueOf matches constant names exactly, so an Origin value that names no constant is ignored
	// and the portal keeps the origin it already had.
	try {
	    portal.setParticleOrigin(CMIPortal.ParticleOrigin.valueOf(one.getString("Particles.Origin", "Edges")));
	} catch (IllegalArgumentException e) {
	}
	portal.setParticlesByPermission(one.getBoolean("Particles.ByPermission", false));
	portal.setActivationRange(one.getInt("ActivationRange", 10));
	return portal;
    }

    /** Writes every portal to Saves/Portals.yml. */
    public void savePortals() {
	// A fresh configuration is built rather than the loaded one edited, so keys of removed portals
	// drop out of the file. Each portal is stored under getName as cased, not under the
	// lower-cased map key.
	YamlConfiguration conf = new YamlConfiguration();
	for (CMIPortal portal : portals.values()) {
	    String p = "Portals." + portal.getName() + ".";
	    CuboidArea area = portal.getArea();
	    conf.set(p + "Enabled", portal.isEnabled());
	    conf.set(p + "World", portal.getWorldName());
	    // From and To are written as the low and high corners, so a reload gives the same box
	    // whatever order the corners were first given in.
	    conf.set(p + "From", area.getLowPoint().getBlockX() + ";" + area.getLowPoint().getBlockY() + ";" + area.getLowPoint().getBlockZ());
	    conf.set(p + "To", area.getHighPoint().getBlockX() + ";" + area.getHighPoint().getBlockY() + ";" + area.getHighPoint().getBlockZ());
	    if (portal.getTpLoc() != null)
		conf.set(p + "TpLoc", CMILocation.toString(portal.getTpLoc()));
	    if (portal.getSafeLoc() != null)
		conf.set(p + "SafeLoc", CMILocation.toString(portal.getSafeLoc()));
	    if (portal.getBungeeServer() != null)
		conf.set(p + "Bungee.Server", portal.getBungeeServer());
	    if (portal.getBungeeLocation() != null)
		conf.set(p + "Bungee.Location", portal.getBungeeLocation());
	    conf.set(p + "Bungee.Exact", portal.isToExactBungeeLocation());
	    if (!portal.getCommands().isEmpty())
		conf.set(p + "Commands", new ArrayList<>(portal.getCommands()));
	    conf.set(p + "PerformCommandsWithoutTp", portal.getPerformCommandsWithoutTp());
	    conf.set(p + "RequiresPermission", portal.isRequiresPermission());
	    conf.set(p + "KickBack", portal.isKickBack());
	    conf.set(p + "InformOnMissingPerm", portal.isInformOnMissingPerm());
	    conf.set(p + "CancelCmdWarmup", portal.isCancelCmdWarmup());
	    conf.set(p + "Particles.Show", portal.isShowParticles());
	    conf.set(p + "Particles.Effect", portal.getCMIEffect().serialize());
	    conf.set(p + "Particles.Amount", portal.getParticleAmount());
	    conf.set(p + "Particles.PercentToHide", portal.getPercentToHide());
	    conf.set(p + "Particles.Origin", portal.getParticleOrigin().name());
	    conf.set(p + "Particles.ByPermission", portal.isParticlesByPermission());
	    conf.set(p + "ActivationRange", portal.getActivationRange());
	}
	// Portals skipped for an unloaded world are written back unchanged, unless a loaded portal now
	// has the same name ignoring case; the loaded one then takes that key.
	for (Map.Entry<String, ConfigurationSection> one : unloaded.entrySet())
	    if (!portals.containsKey(one.getKey().toLowerCase()))
		conf.set("Portals." + one.getKey(), one.getValue());
	try {
	    // The Saves folder is created first, so the save has a parent directory to write into.
	    getFile().getParentFile().mkdirs();
	    conf.save(getFile());
	} catch (IOException e) {
	    plugin.consoleMessage("&cPortals could not be saved: " + e.getMessage());
	}
    }

    /**
     * Lookup ignores case, and a null name gives null instead of throwing.
     */
    public CMIPortal getByName(String name) {
	return name == null ? null : portals.get(name.toLowerCase());
    }

    /**
     * A name that already exists in any case replaces the earlier portal in the map, and then the
     * new portal is indexed by chunk.
     */
    public void addPortal(CMIPortal portal) {
	portals.put(portal.getName().toLowerCase(), portal);
	recalculateChunks(portal);
    }

    /**
     * Removes the portal from the map, from every chunk set, from every player's near set and from
     * the last-portal map, so the move listener and the particle task stop seeing it at once.
     * Emptied chunk sets stay in the index, and getPortal finds no match in them.
     */
    public void removePortal(CMIPortal portal) {
	portals.remove(portal.getName().toLowerCase());
	for (Set<CMIPortal> one : byChunk.values())
	    one.remove(portal);
	for (Set<String> one : nearPortals.values())
	    one.remove(portal.getName().toLowerCase());
	// lastPortalInRange holds lower-cased names, and equalsIgnoreCase matches them against the
	// portal's name in any case.
	lastPortalInRange.values().removeIf(v -> v.equalsIgnoreCase(portal.getName()));
    }

    /** The portal whose area shares a block with the area, or null. */
    public CMIPortal collidesWithPortal(CuboidArea area) {
	// Portals are checked in map order and the first match is returned, so only one of several
	// overlapping portals is reported; portals without an area are skipped.
	for (CMIPortal one : portals.values())
	    if (one.getArea() != null && one.getArea().collides(area))
		return one;
	return null;
    }

    /**
     * Every portal, the nearest to the location first (those in other worlds after, by name); by
     * name without a location.
     */
    public List<CMIPortal> getPortalsByDistance(Location loc) {
	// Sorting by name and then by distance keeps name order among equal distances, because
	// List.sort is stable; portals in other worlds all get Double.MAX_VALUE and so stay in name
	// order at the end.
	List<CMIPortal> list = new ArrayList<>(portals.values());
	list.sort(Comparator.comparing(p -> p.getName().toLowerCase()));
	if (loc == null || loc.getWorld() == null)
	    return list;
	list.sort(Comparator.comparingDouble(p -> {
	    if (!p.getWorldName().equals(loc.getWorld().getName()))
		return Double.MAX_VALUE;
	    // Distance is measured from the area's middle: a box from (0,60,0) to (3,62,3) has its
	    // middle at (2.0, 61.5, 2.0).
	    return p.getArea().getMiddle().distance(loc);
	}));
	return list;
    }

    /** The enabled or disabled portal whose area holds the location, or null. */
    public CMIPortal getPortal(Location loc) {
	// Only portals indexed under the location's chunk are tested, so a chunk with no indexed
	// portal returns null at once. ChunkRef holds only x and z, and containsLoc also checks the
	// world name.
	if (loc == null || loc.getWorld() == null)
	    return null;
	Set<CMIPortal> near = byChunk.get(new CuboidArea.ChunkRef(loc));
	if (near == null)
	    return null;
	// The chunk sets are HashSets, so when two areas hold the same location, the portal returned
	// is not fixed.
	for (CMIPortal one : near) {
	    if (one.getArea().containsLoc(loc))
		return one;
	}
	return null;
    }

    /** Works out again the chunks near every portal. */
    public void recalculateChunks() {
	// Clearing the index before refilling it stops the chunks of removed or moved portals from
	// lingering.
	byChunk.clear();
	for (CMIPortal one : portals.values())
	    recalculateChunks(one);
    }

    /** Works out again the chunks near the portal. */
    public void recalculateChunks(CMIPortal portal) {
	// The portal is taken out of every chunk set first, so a portal whose area or range changed is
	// no longer listed under its old chunks.
	for (Set<CMIPortal> one : byChunk.values())
	    one.remove(portal);
	// The portal works out its own chunk list, and it is then added to the set for each of those
	// chunks, with sets created on demand.
	portal.recalculateChunks();
	for (CuboidArea.ChunkRef one : portal.getChunks())
	    byChunk.computeIfAbsent(one, k -> new HashSet<>()).add(portal);
    }

    /**
     * Names in the set are lower-cased, the same as showParticles stores them.
     */
    public void removeNearPortal(UUID uuid, CMIPortal portal) {
	Set<String> set = nearPortals.get(uuid);
	if (set != null)
	    set.remove(portal.getName().toLowerCase());
    }

    public void removeLastPortalInRange(UUID uuid) {
	lastPortalInRange.remove(uuid);
    }

    /** The name of the portal the player was last inside of, or null. */
    public String getLastPortalInRange(UUID uuid) {
	return lastPortalInRange.get(uuid);
    }

    /**
     * A null portal clears the entry; the move listener passes null when the player is in no
     * enabled portal.
     */
    public void setLastPortalInRange(UUID uuid, CMIPortal portal) {
	if (portal == null)
	    lastPortalInRange.remove(uuid);
	else
	    lastPortalInRange.put(uuid, portal.getName().toLowerCase());
    }

    /** Shows the portal to the players near it again at once, as if they just came near. */
    public void forceUpdate(CMIPortal portal) {
	// Reindexes first so the particle pass right after sees the portal's current chunks. The near
	// entries are cleared and the particles drawn at once, without waiting for the repeating task.
	recalculateChunks(portal);
	for (Player one : Bukkit.getOnlinePlayers())
	    removeNearPortal(one.getUniqueId(), portal);
	showParticles();
    }

    /** Whether the player sees the portal's particles. */
    private static boolean canSee(Player player, CMIPortal portal) {
	// With ByPermission off every player sees the particles; otherwise the portal permission,
	// checked with the lower-cased name, decides.
	return !portal.isParticlesByPermission() || PermissionsManager.CMIPerm.command_portal_$1.hasPermission(player, false, portal.getName().toLowerCase());
    }

    /**
     * Starts (or stops) showing the areas of enabled portals with particles, once a second, to
     * the players within their activation range.
     */
    public void handlePortalVisualizerUpdates() {
	// Any running task is cancelled first, so repeated calls never leave two tasks drawing.
	if (visualizer != null)
	    visualizer.cancel();
	visualizer = null;
	boolean any = false;
	// A task starts only when at least one portal is both enabled and set to show particles.
	for (CMIPortal one : portals.values())
	    any |= one.isShowParticles() && one.isEnabled();
	if (!any)
	    return;
	// A delay and period of 20 ticks each, one second at the normal 20 ticks per second.
	visualizer = CMIScheduler.scheduleSyncRepeatingTask(plugin, this::showParticles, 20L, 20L);
    }

    /**
     * Recomputes each online player's near set: it is cleared on every pass and refilled only with
     * portals indexed under the player's current chunk that are enabled, show particles, have a
     * positive amount, are in range and are visible to that player.
     */
    private void showParticles() {
	for (Player player : Bukkit.getOnlinePlayers()) {
	    // newKeySet gives a concurrent set, so other threads can read it while this pass changes
	    // it.
	    Set<String> near = nearPortals.computeIfAbsent(player.getUniqueId(), k -> ConcurrentHashMap.newKeySet());
	    Set<CMIPortal> candidates = byChunk.get(new CuboidArea.ChunkRef(player.getLocation()));
	    near.clear();
	    if (candidates == null)
		continue;
	    for (CMIPortal portal : candidates) {
		if (!portal.isEnabled() || !portal.isShowParticles() || portal.getParticleAmount() <= 0 || !portal.isInRange(player.getLocation()) || !canSee(player,
		    portal))
		    continue;
		near.add(portal.getName().toLowerCase());
		show(player, portal);
	    }
	}
    }

    /**
     * Draws either one cloud around the box's middle or a burst at each of its 8 corners, after
     * shrinking the box by the same amount from both sides.
     */
    private static void show(Player player, CMIPortal portal) {
	// Nothing is drawn when the effect has no Bukkit particle.
	if (portal.getCMIEffect().getParticle().getParticle() == null)
	    return;
	Location low = portal.getArea().getLowPoint();
	// Adding 1 to the high corner makes the box cover the far faces of its highest blocks, so a
	// box from (0,60,0) to (2,62,2) spans 3 blocks each way.
	Location high = portal.getArea().getHighPoint().add(1, 1, 1);
	// Each side is shrunk by the percent to hide
	double[] size = { high.getX() - low.getX(), high.getY() - low.getY(), high.getZ() - low.getZ() };
	// Half the percent comes off each side, so PercentToHide 20 on a 10-block side moves each face
	// in by 1 block and leaves 8.
	double shrink = portal.getPercentToHide() / 200D;
	low = low.add(size[0] * shrink, size[1] * shrink, size[2] * shrink);
	high = high.subtract(size[0] * shrink, size[1] * shrink, size[2] * shrink);
	org.bukkit.Particle particle = portal.getCMIEffect().getParticle().getParticle();
	if (portal.getParticleOrigin() == CMIPortal.ParticleOrigin.Inside) {
	    // Inside mode spawns particles around the middle, with an offset of a quarter of each
	    // side's length.
	    Location middle = low.clone().add(high.clone().subtract(low).multiply(0.5));
	    player.spawnParticle(particle, middle, portal.getParticleAmount(), (high.getX() - low.getX()) / 4, (high.getY() - low.getY()) / 4, (high.getZ() - low
		.getZ()) / 4, 0D);
	    return;
	}
	// Taking the low and high value on each axis in every combination gives the 8 corners, each
	// drawn with no spread.
	double[] xs = { low.getX(), high.getX() };
	double[] ys = { low.getY(), high.getY() };
	double[] zs = { low.getZ(), high.getZ() };
	for (double x : xs)
	    for (double y : ys)
		for (double z : zs)
		    player.spawnParticle(particle, new Location(low.getWorld(), x, y, z), portal.getParticleAmount(), 0D, 0D, 0D, 0D);
    }
}
