/*
 * Loads per-world random teleport settings from a YAML settings file into a map keyed by world
 * name, then uses them to find a standing spot and move a player there. loadConfig reads global
 * defaults for cooldown, max tries and excluded biomes, then builds a RandomTeleport for each
 * configured world section. When auto-generation is on, it also builds entries for loaded worlds
 * that had no section, and then saves the file. randomTeleport picks random coordinates up to the
 * world's try count and takes a chunk snapshot for each one. getRandomTeleportationLocation scans
 * that snapshot from the top down on another thread, and any position it finds goes to the
 * teleport handler. An entry in playerRandomTeleports whose end time is still in the future makes
 * new requests for that player return false.
 */
package com.Quarilor.CMI.Modules.Teleportations;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.RandomTeleport;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.list.rt;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.Quarilor.CMILib.Container.CMIBiome;
import net.Quarilor.CMILib.Container.CMICuboidArea;
import net.Quarilor.CMILib.Container.CMIList;
import net.Quarilor.CMILib.Container.CMILocation;
import net.Quarilor.CMILib.Container.CMINumber;
import net.Quarilor.CMILib.Container.CMIVectorInt3D;
import net.Quarilor.CMILib.Container.CMIWorld;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Items.CMIMC;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Bukkit;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.Vector;

public class RandomTeleportationManager {
    private CMI plugin;
    Set<String> cacheFilling = new HashSet<String>();

    private HashMap<String, RandomTeleport> randomTeleports = new HashMap<String, RandomTeleport>();
    /**
     * Initial values apply only until loadConfig runs, which replaces them with the config values
     * or its own defaults of 5 and 20.
     */
    private int randomTeleportCooldown = 3;
    private int randomTeleportMaxTries = 10;
    /**
     * Holds CMIBiome names matched from the ExcludedBiomes setting; a world with an empty
     * Ignore.Biomes list uses this list instead.
     */
    private List<String> randomTeleportExcludedBiomes = new ArrayList<String>();

    /**
     * Shared generator, used here only to pick a random yaw for the landing spot.
     */
    static Random random = new Random(System.nanoTime());

    public RandomTeleportationManager(CMI plugin) {
        this.plugin = plugin;
    }

    /**
     * Normalises biome names for comparison: lowercase with spaces and underscores removed, so
     * "Deep ocean" and "DEEP_OCEAN" both become "deepocean"; collecting to a set merges
     * duplicates.
     */
    private Set<String> toLowerCase(List<String> list) {
        return list.stream().map(x -> x.toLowerCase().replace(" ", "").replace("_", "")).collect(Collectors.toSet());
    }

    private Set<String> toLowerCase(Set<String> list) {
        return list.stream().map(x -> x.toLowerCase().replace(" ", "").replace("_", "")).collect(Collectors.toSet());
    }

    private static final String fileName = "RandomTeleportations.yml";

    /**
     * Rebuilds all random teleport entries from the settings file; each RandomTeleportation key is
     * read with a fallback default, and setting comments are attached along the way.
     */
    @SuppressWarnings("unchecked")
    public void loadConfig() {

	ConfigReader c = null;

	// A failure here prints the stack trace and leaves c null, so the method returns before
	// randomTeleports is cleared and the previous entries stay in use.
	try {
	    c = new ConfigReader(CMI.getInstance(), "Settings" + File.separator + fileName);
	} catch (Exception e) {
	    e.printStackTrace();
	}

	if (c == null) {
	    CMI.getInstance().consoleMessage("&cFailed to load Settings" + File.separator + fileName + " file");
	    return;
	}

	// The main plugin config is read only to copy its RandomTeleportation section; the copy
	// replaces that whole path in the settings file rather than merging key by key.
	ConfigReader config = CMI.getInstance().getConfigManager().getConfig();

	// carry over the section still present in the main config
	if (config.getC().isConfigurationSection("RandomTeleportation"))
	    c.getC().set("RandomTeleportation", config.getC().get("RandomTeleportation"));

	// Starts with the name of every loaded world; each configured section removes its own key, so
	// the names left over are worlds with no section, which auto-generation handles later.
	Set<String> unloadedWorlds = new HashSet<>();
	for (World one : Bukkit.getWorlds())
	    unloadedWorlds.add(one.getName());

	// Counts processed world sections; the per-world setting comments are added only while it is
	// 0, so only the first world section is annotated.
	int cnt = 0;

	randomTeleports.clear();

	c.addComment("RandomTeleportation.Cooldown", "How long force player to wait before using command again.");
	randomTeleportCooldown = c.get("RandomTeleportation.Cooldown", 5);
	c.addComment("RandomTeleportation.MaxTries", "How many times to try find correct location for teleportation.", "Keep it at low number, as player always can try again after delay");
	randomTeleportMaxTries = c.get("RandomTeleportation.MaxTries", 20);
	c.addComment("RandomTeleportation.ExcludedBiomes", "List of biomes to exclude from random teleportation");
	List<String> excluded = c.get("RandomTeleportation.ExcludedBiomes", Arrays.asList("Ocean", "Deep ocean", "Deep cold ocean", "Cold ocean", "Deep lukewarm ocean", "Lukewarm ocean", "Warm ocean", "River"));

	randomTeleportExcludedBiomes.clear();
	// A configured name with spaces and underscores stripped is compared case-insensitively to
	// each CMIBiome name with underscores stripped. For example, "Deep ocean" becomes "Deepocean"
	// and matches "DEEP_OCEAN"; names that match nothing are dropped without a message.
	for (String one : excluded) {
	    one = one.replace(" ", "").replace("_", "");
	    for (String bio : CMIBiome.values()) {
		if (!bio.replace("_", "").equalsIgnoreCase(one))
		    continue;
		randomTeleportExcludedBiomes.add(bio);
	    }
	}

	CMIList.toLowerCase(randomTeleportExcludedBiomes);

	c.addComment("RandomTeleportation.AutoGenerateWorlds", "If this set to true we will generate random teleport default settings for all detected worlds", "Setting to false will no longer generate world setups, but you can add them manually if needed");
	boolean autoGenerateWorlds = c.get("RandomTeleportation.AutoGenerateWorlds", true);

	// World sections are read only when Worlds is a real section; otherwise only auto-generation
	// can create entries.
	if (c.getC().isConfigurationSection("RandomTeleportation.Worlds")) {

	    ConfigurationSection s = c.getC().getConfigurationSection("RandomTeleportation.Worlds");

	    if (s != null) {
		for (String one : s.getKeys(false)) {

		    String p = "RandomTeleportation.Worlds." + one + ".";

		    boolean enabled = c.get(p + "Enabled", true);
		    if (cnt == 0)
			c.addComment(p + "MaxTries", "Amount of times we should try to find valid location. This is mostly directly correlates with amount of chunks we will check", "If set to 0 we will use default MaxTries set at the top of file");

		    // Any value below 1, including the default 0, falls back to the global MaxTries; with
		    // the global at 20, a world value of 0 gives 20 tries.
		    int MaxTries = c.get(p + "MaxTries", 0);
		    if (MaxTries < 1)
			MaxTries = randomTeleportMaxTries;

		    if (cnt == 0)
			c.addComment(p + "Cooldown", "Cooldown when looking for valid location, if set to 0 we will use default Cooldown set at the top of file");
		    // The clamp keeps the cooldown non-negative, so -5 is stored as 0.
		    int Cooldown = CMINumber.clamp(c.get(p + "Cooldown", 0), 0, Integer.MAX_VALUE);

		    if (cnt == 0)
			c.addComment("RandomTeleportation.Worlds." + one, "World name to use this feature. Add another one with appropriate name to enable random teleportation");

		    if (cnt == 0)
			c.addComment(p + "Range.Max", "Max coordinate to teleport, setting to 1000, player can be teleported between -1000 and 1000 blocks between defined center location",
			    "For example having centerX at 2000 and centerZ at 3000 while MaxRange is set to 1500 we will teleport player between x:500;z:1500 and x:3500;z:4500 coordinates");
		    // The flat MaxRange key, when present, serves as the default for Range.Max; the other
		    // dotted keys below use their flat counterparts in the same way.
		    int maxCord = c.get(p + "Range.Max", c.getC().getInt(p + "MaxRange", 1000));

		    if (cnt == 0)
			c.addComment(p + "Range.Min", "If maxcord set to 1000 and mincord to 500, then player can be teleported between -1000 to -500 and 1000 to 500 coordinates");
		    int minCord = c.get(p + "Range.Min", c.getC().getInt(p + "MinRange", 500));

		    int centerX = c.get(p + "Center.X", c.getC().getInt(p + "CenterX", 0));
		    int centerZ = c.get(p + "Center.Z", c.getC().getInt(p + "CenterZ", 0));

		    if (cnt == 0)
			c.addComment(p + "Circle", "Shape of area player can be teleported into. If your map is square shaped then keep this at false");
		    boolean circle = c.get(p + "Circle", false);

		    if (cnt == 0)
			c.addComment(p + "SurfaceOnly", "With this option we will only attempt to teleport player on highest block and ignore any cave teleportations", "Exception when you have Ignore.Leaves set to true which will attempt to place player under the tree leaves if there is any empty space");
		    boolean surfaceOnly = c.get(p + "SurfaceOnly", c.getC().getBoolean(p + "surfaceOnly", false));

		    if (cnt == 0)
			c.addComment(p + "FromAnotherWorld", "When enabled player will be able to random teleport at specied world while being in another one");
		    boolean fromAnotherWorld = c.get(p + "FromAnotherWorld", true);

		    if (cnt == 0)
			c.addComment(p + "RequireWorldPermission", "When enabled player will be required to have (" + PermissionsManager.CMIPerm.randomteleport_$1.getPermission(one) + ") permission node to random teleport inside this world");
		    boolean requirePermission = c.get(p + "RequireWorldPermission", false);

		    if (cnt == 0)
			c.addComment(p + "YLimits.Min", "Location detection limitations on Y axis. If you want to minimize teleportations underground then you can set this value to 63", "Higher limitations might increase time needed to find valid one");
		    int minY = c.get(p + "YLimits.Min", c.getC().getInt(p + "minY", 0));

		    int maxY = c.get(p + "YLimits.Max", c.getC().getInt(p + "maxY", 256));

		    boolean ignoreW = c.get(p + "Ignore.Water", c.getC().getBoolean(p + "IgnoreWater", false));
		    boolean ignoreL = c.get(p + "Ignore.Lava", c.getC().getBoolean(p + "IgnoreLava", false));
		    boolean ignoreLeaves = c.get(p + "Ignore.Leaves", c.getC().getBoolean(p + "IgnoreLeaves", false));
		    boolean ignorePowderSnow = c.get(p + "Ignore.PowderSnow", c.getC().getBoolean(p + "ignorePowderSnow", false));

		    boolean ignoreCrawl = false;
		    // The crawl-space setting is read only on 1.14 or newer servers; on older ones it
		    // stays false and its key is never touched.
		    if (Version.isCurrentEqualOrHigher(Version.v1_14_R1)) {
			if (cnt == 0)
			    c.addComment(p + "Ignore.CrawlSpaces", "When enabled we will not teleport player to single block spaces which forces player into crawl mode");
			ignoreCrawl = c.get(p + "Ignore.CrawlSpaces", false);
		    }

		    if (cnt == 0)
			c.addComment(p + "Ignore.Materials", "List of floor materials we should ignore when random teleporting");
		    List<String> iMaterials = new ArrayList<>();
		    iMaterials.addAll(c.get(p + "Ignore.Materials", c.getC().getList(p + "ignoredMaterials", new ArrayList<>())));

		    // Names are resolved through CMIMaterial.get, and null or "none" results are filtered
		    // out, so unknown material names are skipped silently.
		    Set<CMIMaterial> ignoredMaterials = iMaterials.stream().map(x -> CMIMaterial.get(x)).filter(x -> x != null && !x.isNone()).collect(Collectors.toCollection(HashSet::new));

		    if (cnt == 0)
			c.addComment(p + "Ignore.Biomes", "List of biomes we should ignore when random teleporting", "Keeping it empty will include all of them", "If this is empty and ExcludedBiomes contains set biomes then we will use it");

		    // An empty per-world list falls back to the global excluded biomes.
		    Set<String> ignoredBiomes = toLowerCase(c.get(p + "Ignore.Biomes", new ArrayList<>()));
		    if (ignoredBiomes.isEmpty())
			ignoredBiomes.addAll(getRandomTeleportExcludedBiomes());

		    if (cnt == 0)
			c.addComment(p + "PreferredBiomes", "List of biomes we should look for when random teleporting", "If this contains biome names then we will ignore Ignore.Biomes section");
		    Set<String> priorityBiomes = toLowerCase(c.get(p + "PreferredBiomes", new ArrayList<>()));

		    // A non-empty preferred list clears the ignored biomes, so preferred biomes take over
		    // from any ignore list, including the global fallback.
		    if (!priorityBiomes.isEmpty()) {
			ignoredBiomes.clear();
		    }

		    // A missing world is only logged; the entry is still built and stored below, but the
		    // world border comparison is skipped for it.
		    World w = plugin.getUtilManager().getWorld(one);
		    if (w == null) {
			plugin.consoleMessage("&e(RandomTeleportation) Can't find world with (" + one + ")" + " name");
		    }

		    // The increment comes after all comment checks for this section, and removing the key
		    // keeps auto-generation from making a second entry for this world.
		    cnt++;
		    unloadedWorlds.remove(one);

		    // The center is built from the section name at Y 63.
		    CMILocation center = new CMILocation(one, centerX, 63D, centerZ);

		    RandomTeleport randomTeleport = new RandomTeleport(enabled, maxCord, minCord, center)
			    .setCircle(circle)
			    .setIgnoreLava(ignoreL)
			    .setIgnoreLeaves(ignoreLeaves)
			    .setIgnoreWater(ignoreW)
			    .setIgnorePowderSnow(ignorePowderSnow)
			    .setIgnoredMaterials(ignoredMaterials)
			    .setMinY(minY)
			    .setMaxY(maxY)
			    .setFromAnotherWorld(fromAnotherWorld)
			    .setRequireWorldPermission(requirePermission)
			    .setSurfaceOnly(surfaceOnly)
			    .setIgnoredBiomes(ignoredBiomes)
			    .setPreferredBiomes(priorityBiomes)
			    .setMaxTries(MaxTries)
			    .setCooldown(Cooldown)
			    .setIgnoreCrawl(ignoreCrawl);

		    // Only square areas on a resolved world are compared with the world border, and the
		    // comparison only prints warnings without changing any value. For example, a border of
		    // size 2000 centered at 0 spans -1000 to 1000; a center of 0 with a max distance of
		    // 1500 spans -1500 to 1500, so all four warnings print.
		    if (!circle && w != null) {
			// If the running server lacks the world border methods, the NoSuchMethodError is
			// caught and loading goes on without the check.
			try {

                double minX;
                double maxX;
                double minZ;
                double maxZ;
                double w_minX;
                double w_maxX;
                double w_minZ;
                double w_maxZ;

                Location wBorderCenter = w.getWorldBorder().getCenter();
                double wBorderSize = w.getWorldBorder().getSize();

                double distance = wBorderSize / 2;
                w_minX = wBorderCenter.getX() - distance;
                w_maxX = wBorderCenter.getX() + distance;
                w_minZ = wBorderCenter.getZ() - distance;
                w_maxZ = wBorderCenter.getZ() + distance;

                minX = randomTeleport.getCenter().getX() - randomTeleport.getMaxDistance();
                maxX = randomTeleport.getCenter().getX() + randomTeleport.getMaxDistance();

                minZ = randomTeleport.getCenter().getZ() - randomTeleport.getMaxDistance();
                maxZ = randomTeleport.getCenter().getZ() + randomTeleport.getMaxDistance();


				if (w_minX > minX) {
				    plugin.consoleMessage("&5Random teleport location is out of &6minimal (" + w_minX + " -> " + minX + ") &5world border &6X &5coordinate bounds for &6" + w.getName() + " &5world. Please update values.");
				}

				if (w_maxX < maxX) {
				    plugin.consoleMessage("&5Random teleport location is out of &6maximal (" + w_maxX + " -> " + maxX + ") &5world border &6X &5coordinate bounds for &6" + w.getName() + " &5world. Please update values.");
				}

				if (w_minZ > minZ) {
				    plugin.consoleMessage("&5Random teleport location is out of &6minimal (" + w_minZ + " -> " + minZ + ") &5world border &6Z &5coordinate bounds for &6" + w.getName() + " &5world. Please update values.");
				}

				if (w_maxZ < maxZ) {
				    plugin.consoleMessage("&5Random teleport location is out of &6maximal (" + w_maxZ + " -> " + maxZ + ") &5world border &6Z &5coordinate bounds for &6" + w.getName() + " &5world. Please update values.");
				}

			} catch (NoSuchMethodError e1) {
			}
		    }

		    randomTeleports.put(one, randomTeleport);
		}
	    }
	}

	// Builds entries for loaded worlds that had no section, using defaults that differ from the
	// configured branch.
	if (autoGenerateWorlds) {
	    for (World w : Bukkit.getWorlds()) {
		if (!unloadedWorlds.contains(w.getName()))
		    continue;

		// Dots are the path separator in Bukkit configuration keys, so they are replaced in the
		// path, while the map key at the end uses the real world name.
		String name = w.getName().replace(".", "_");
		String p = "RandomTeleportation.Worlds." + name + ".";
		boolean enabled = c.get(p + "Enabled", true);
		// Return values are discarded, so the entry built below gets no max tries or cooldown from
		// this block; the biome keys further down are handled the same way.
		c.get(p + "MaxTries", 0);
		c.get(p + "Cooldown", 0);
		int maxCord = c.get(p + "Range.Max", 1000);
		int minCord = c.get(p + "Range.Min", 500);
		int centerX = c.get(p + "Center.X", 0);
		int centerZ = c.get(p + "Center.Z", 0);

		boolean circle = c.get(p + "Circle", false);

		// Water, lava and leaves default to ignored here, unlike the false defaults used for
		// configured sections.
		boolean ignoreW = c.get(p + "Ignore.Water", true);
		boolean ignoreL = c.get(p + "Ignore.Lava", true);
		boolean ignoreLeaves = c.get(p + "Ignore.Leaves", true);
		boolean ignorePowderSnow = c.get(p + "Ignore.PowderSnow", false);
		boolean ignoreCrawl = false;
		if (Version.isCurrentEqualOrHigher(Version.v1_14_R1)) {
		    ignoreCrawl = c.get(p + "Ignore.CrawlSpaces", false);
		}

		List<String> iMaterials = new ArrayList<>();
		iMaterials.addAll(c.get(p + "Ignore.Materials", iMaterials));

		c.get(p + "Ignore.Biomes", new ArrayList<String>());
		c.get(p + "PreferredBiomes", new ArrayList<String>());

		Set<CMIMaterial> ignoredMaterials = iMaterials.stream().map(x -> CMIMaterial.get(x)).filter(x -> x != null && !x.isNone()).collect(Collectors.toCollection(HashSet::new));

		boolean surfaceOnly = c.get(p + "SurfaceOnly", false);

		boolean fromAnotherWorld = c.get(p + "FromAnotherWorld", true);
		boolean requirePermission = c.get(p + "RequireWorldPermission", false);
		// The Y limits default to the world's own height range, and the center is placed at half
		// the world's max height.
		int minY = c.get(p + "YLimits.Min", CMIWorld.getMinHeight(w));
		int maxY = c.get(p + "YLimits.Max", CMIWorld.getMaxHeight(w));
		RandomTeleport randomTeleport = new RandomTeleport(enabled, maxCord, minCord, new CMILocation(w, centerX, (CMIWorld.getMaxHeight(w) / 2), centerZ));
		randomTeleport.setCircle(circle);
		randomTeleport.setCircle(circle)
			.setIgnoreLava(ignoreL)
			.setIgnoreWater(ignoreW)
			.setIgnoreLeaves(ignoreLeaves)
			.setIgnorePowderSnow(ignorePowderSnow)
			.setIgnoredMaterials(ignoredMaterials)
			.setMinY(minY).setMaxY(maxY)
			.setFromAnotherWorld(fromAnotherWorld)
			.setRequireWorldPermission(requirePermission)
			.setSurfaceOnly(surfaceOnly)
			.setIgnoreCrawl(ignoreCrawl);
		// Stored under the real world name, which can differ from the underscored config path.
		randomTeleports.put(w.getName(), randomTeleport);
	    }
	}

	// Writes the file with any setting comments added during this load.
	c.save();
    }

    public RandomTeleport getRandomTeleport(World w) {
        return getRandomTeleport(w, false);
    }

    public RandomTeleport getRandomTeleport(String w) {
        return getRandomTeleport(w, false);
    }

    /**
     * dontCheckIfEnabled is passed on as force.
     */
    public RandomTeleport getRandomTeleport(World world, boolean dontCheckIfEnabled) {
        if (world == null)
            return null;
        return getRandomTeleport(world.getName(), dontCheckIfEnabled);
    }

    /**
     * A null name or an unknown name gives null. An entry is returned when it is enabled and its
     * center resolves to a world; otherwise it is returned only when force is true, so a disabled
     * entry with force false gives null.
     */
    public RandomTeleport getRandomTeleport(String w, boolean force) {
        if (w == null)
            return null;
        RandomTeleport rt = randomTeleports.get(w);
        if (rt == null)
            return null;
        return rt.isEnabled() && rt.getCenter().getWorld() != null ? rt : force ? rt : null;
    }

    /**
     * Returns the live map rather than a copy, so caller changes affect lookups until the next
     * loadConfig clears it.
     */
    public HashMap<String, RandomTeleport> getRandomTeleports() {
        return randomTeleports;
    }

    public int getRandomTeleportMaxTries() {
        return randomTeleportMaxTries;
    }

    public int getRandomTeleportCooldown() {
        return randomTeleportCooldown;
    }

    public List<String> getRandomTeleportExcludedBiomes() {
        return randomTeleportExcludedBiomes;
    }

    /**
     * Once the snapshot future completes, scans the column at loc's local x and z from maxY - 2
     * down to just above minY on an async task. The result always carries the snapshot's world and
     * a random yaw; a position is set only when a floor passes every check, and
     * teleportPlayerRandom returns false when the position is null.
     */
    public CompletableFuture<CMITeleportLocation> getRandomTeleportationLocation(RandomTeleport randomTeleport, Location loc, CompletableFuture<CMIChunkSnapShot> future) {

	return future.thenComposeAsync(chunksnapshot -> CompletableFuture.supplyAsync(() -> {

	    CMITeleportLocation to = new CMITeleportLocation(chunksnapshot.getWorld());

	    ChunkSnapshot snapshot = chunksnapshot.getSnapshot();

	    // -999 is the "not yet" marker for both found and y.
	    int found = -999;

	    int y = -999;

	    PositionRelativeData relativeData = new PositionRelativeData(loc);

	    // Records whether the first non-air floor seen was leaves: null until such a floor
	    // appears, then fixed. This lets the leaves rule below keep scanning under a canopy when
	    // SurfaceOnly is set.
	    Boolean returnOnLeave = null;
	    boolean returnOnWater = false;

	    // Until the first open space is found, levels without room for a player are skipped. After
	    // that, the room check at the next condition still rejects unsuitable levels.
	    for (int a = randomTeleport.getMaxY() - 2; a > randomTeleport.getMinY(); a--) {
		if (y == -999 && !plugin.getTeleportHandler().isEmptySpaceForPlayer(snapshot, a, relativeData, randomTeleport.isIgnoreCrawl()))
		    continue;

		y = a;

		// The floor block is the one directly below the candidate standing level a.
		CMIMaterial type = plugin.getTeleportHandler().getBlockType(snapshot, a - 1, relativeData);

		if (returnOnLeave == null) {
		    if (type.containsCriteria(CMIMC.LEAVES))
			returnOnLeave = true;
		    else if (!type.isAir())
			returnOnLeave = false;
		}

		// An empty floor, meaning no block to stand on, or a level without room for the player
		// moves the scan one block lower.
		if (plugin.getTeleportHandler().isEmpty(type, false) || !plugin.getTeleportHandler().isEmptySpaceForPlayer(snapshot, a, relativeData, randomTeleport.isIgnoreCrawl())) {
		    continue;
		}

		// Returning to from here ends the scan for this whole column with no position, so an
		// ignored biome, or a non-preferred one when preferences exist, costs one try. Exceptions
		// are printed and treated as passing.
		try {

		    Biome biome;
		    // Servers from 1.13 on read the biome at the candidate height; older ones have only a
		    // per-column biome.
		    if (Version.isCurrentEqualOrHigher(Version.v1_13_R1))
			biome = snapshot.getBiome(relativeData.getLocalX(), a, relativeData.getLocalZ());
		    else
			biome = snapshot.getBiome(relativeData.getLocalX(), relativeData.getLocalZ());

		    String bioName = CMIBiome.getBiomeName(biome);

		    if (randomTeleport.isIgnoredBiome(bioName))
			return to;

		    if (!randomTeleport.getPreferredBiomes().isEmpty() && !randomTeleport.isPreferredBiome(bioName))
			return to;

		} catch (Throwable e) {
		    e.printStackTrace();
		}

		// With SurfaceOnly, a rejected floor ends the scan because nothing lower may be used;
		// without it, the scan keeps looking lower, for example in caves. The water, powder snow
		// and material checks below follow the same rule.
		if (randomTeleport.isIgnoreLava() && plugin.getTeleportHandler().isBad(type)) {
		    if (randomTeleport.isSurfaceOnly())
			break;
		    continue;
		}

		// Water is checked both in the floor and at the standing level y. returnOnWater then makes
		// the check further down reject every lower candidate, so nothing under water is ever
		// chosen.
		if (randomTeleport.isIgnoreWater() && (type.isWater() || plugin.getTeleportHandler().getBlockType(snapshot, y, relativeData).isWater())) {
		    returnOnWater = true;
		    if (randomTeleport.isSurfaceOnly()) {
			break;
		    }
		    continue;
		}

		if (randomTeleport.isIgnorePowderedSnow() && type.equals(CMIMaterial.POWDER_SNOW)) {
		    if (randomTeleport.isSurfaceOnly())
			break;
		    continue;
		}

		if (randomTeleport.isIgnoreLeaves() && type.containsCriteria(CMIMC.LEAVES)) {
		    // With SurfaceOnly, leaves end the scan only when the first solid floor was not
		    // leaves. When the surface was a canopy, the scan goes on to find space beneath the
		    // leaves.
		    if (randomTeleport.isSurfaceOnly() && returnOnLeave != null && !returnOnLeave) {
			break;
		    }
		    continue;
		}

		if (randomTeleport.isIgnoreMaterials() && randomTeleport.isIgnoredMaterial(type)) {
		    if (randomTeleport.isSurfaceOnly()) {
			break;
		    }
		    continue;
		}

		if (randomTeleport.isIgnoreWater() && returnOnWater) {
		    continue;
		}

		found = y;
		break;
	    }

	    // nextInt(359) gives a yaw from 0 to 358.
	    to.setYaw(random.nextInt(359));
	    if (found > -999) {
		// The player is placed at the center of the block column, at the found standing height.
		return to.setPosition(new Vector(loc.getBlockX() + 0.5, found, loc.getBlockZ() + 0.5));
	    }

	    return to;
	}));
    }

    /**
     * Holds one entry per player with a search in progress; it is removed on success, on failure
     * of every try, or when a try throws.
     */
    ConcurrentHashMap<UUID, CMIRunningRandomTeleports> playerRandomTeleports = new ConcurrentHashMap<>();

    /**
     * Returns false at once for a null world, a world without an enabled entry, or a player whose
     * running entry has not expired. Otherwise it runs the tries on an async task and completes
     * with true after the first successful teleport.
     */
    public CompletableFuture<Boolean> randomTeleport(Player player, World w) {

	if (w == null)
	    return CompletableFuture.completedFuture(false);

	RandomTeleport randomTeleport = plugin.getRandomTeleportationManager().getRandomTeleport(w);

	if (randomTeleport == null)
	    return CompletableFuture.completedFuture(false);

	if (playerRandomTeleports.containsKey(player.getUniqueId()) && playerRandomTeleports.get(player.getUniqueId()).getEndTime() > System.currentTimeMillis())
	    return CompletableFuture.completedFuture(false);

	// Read on the calling thread, before the async task starts.
	int maxHeight = plugin.getUtilManager().getMaxWorldHeight(w);

	playerRandomTeleports.put(player.getUniqueId(), new CMIRunningRandomTeleports());

	return CompletableFuture.supplyAsync(() -> {

	    // Stays null if any world border call throws, which turns off the border filter inside the
	    // loop.
	    CMICuboidArea worldBorder = null;

	    try {
		Location wBorderCenter = w.getWorldBorder().getCenter();
		double wBorderSize = w.getWorldBorder().getSize();
		Vector c = wBorderCenter.toVector();
		worldBorder = new CMICuboidArea(w);
		// The cuboid spans center ± half the border size on X and Z, and Y -600 to 600. For size
		// 1000 centered at 0 that is -500 to 500.
		worldBorder.setHighPoint(c.clone().setY(600).setX(c.getX() + (wBorderSize / 2)).setZ(c.getZ() + (wBorderSize / 2)));
		worldBorder.setLowPoint(c.clone().setY(-600).setX(c.getX() - (wBorderSize / 2)).setZ(c.getZ() - (wBorderSize / 2)));
	    } catch (Throwable eb) {
	    }

	    int max = randomTeleport.getMaxTries();

	    // size keeps the total for the progress message while trys counts down.
	    int size = randomTeleport.getMaxTries();

	    for (int trys = max; trys > 0;) {

		// The dot count cycles with the remaining tries. With 20 tries, the first message shows
		// current 1 and index 20 % 3 = 2, which is "."; the next shows current 2 and index 19 % 3
		// = 1, which is "..".
		int lengthFirst = trys % substrings.length;
		String dots = substrings[lengthFirst];

		CMILC.sendMessage(player, CMILC.getIM(rt.class.getSimpleName(), "ongoingSearch", "[max]", size, "[current]", size - trys + 1, "[dots]", dots));

		trys--;

		CMIVectorInt3D RL = randomTeleport.getRandomLocation();

		// The starting height is maxHeight - 10 in the nether and half the max height elsewhere,
		// capped at the entry's maxY just below.
		Location l = new Location(w, RL.getX(), w.getEnvironment().equals(World.Environment.NETHER) ? maxHeight - 10 : maxHeight / 2, RL.getZ());

		if (l.getBlockY() > randomTeleport.getMaxY())
		    l.setY(randomTeleport.getMaxY());

		// A point outside the border is skipped, but it still uses up one try.
		if (worldBorder != null && !worldBorder.containsLoc(l))
		    continue;

		CompletableFuture<CMIChunkSnapShot> chunksnapshot = plugin.getTeleportHandler().getSnapshot(l, true, true);

		CompletableFuture<CMITeleportLocation> randomTeleportation = getRandomTeleportationLocation(randomTeleport, l, chunksnapshot);

		Boolean teleported = false;

		// get() blocks this async worker until the chunk is loaded, scanned and the teleport
		// finished, so tries run strictly one after another. An exceptional completion removes the
		// player's entry and counts as a miss.
		try {
		    teleported = teleportPlayerRandom(player, PlayerTeleportEvent.TeleportCause.PLUGIN, randomTeleportation).exceptionally(e -> {
			playerRandomTeleports.remove(player.getUniqueId());
			return false;
		    }).get();
		} catch (Throwable e3) {
		    e3.printStackTrace();
		    playerRandomTeleports.remove(player.getUniqueId());
		    Thread.currentThread().interrupt();
		}

		// Only a true result removes the entry and ends the loop; false moves on to the next try.
		if (teleported) {
		    playerRandomTeleports.remove(player.getUniqueId());
		    return teleported;
		}
	    }

	    // Reached when every try missed or was skipped.
	    playerRandomTeleports.remove(player.getUniqueId());
	    return false;
	});
    }

    /**
     * Indexed by trys % 3 to animate the progress message.
     */
    String[] substrings = new String[] { "...", "..", "." };

    /**
     * A location without a position completes with false without teleporting. Otherwise the
     * location is marked as a random teleport, and the result comes from finalizeTeleportation's
     * future.
     */
    private static CompletableFuture<Boolean> teleportPlayerRandom(Player player, PlayerTeleportEvent.TeleportCause cause, CompletableFuture<CMITeleportLocation> future) {
	return future.thenComposeAsync(loc -> {
	    if (loc.getPosition() == null)
		return CompletableFuture.completedFuture(false);

	    loc.setType(CMITeleportType.randomTp);

	    return CMI.getInstance().getTeleportHandler().finalizeTeleportation(player, cause, loc);

	});
    }

}
