/*
 * Keeps the registry of holograms in static maps shared by every instance: one by name, one by
 * group, and per-world chunk indexes for each hologram's update and visibility areas. Player
 * movement goes through updatePlayer, which narrows candidates through the chunk indexes, filters
 * them by distance, and moves the player in or out of per-player range sets while informing each
 * hologram. The packet injector is toggled according to whether any hologram in a player's update
 * range is interactable. load reads holograms from a YAML file under Saves; save writes them back
 * after a 60-tick delay, and stop flushes a pending write.
 */
package com.Quarilor.CMI.Modules.Holograms_v2;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Display.CMIDisplay;
import com.Quarilor.CMI.Modules.ModuleHandling.CMIModule;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager.CMIPerm;
import com.Quarilor.CMI.Modules.PlayerOptions.PlayerOption;
import com.Quarilor.CMI.Modules.Worlds.CMIWorldListener;
import com.Quarilor.CMI.Modules.Worlds.UpdateOnWorldLoad;
import com.Quarilor.CMI.commands.list.hologram2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Collectors;

import net.Quarilor.CMILib.Container.CMIChunkReference;
import net.Quarilor.CMILib.Container.CMINumber;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Logs.CMIDebug;
import net.Quarilor.CMILib.Messages.CMIMessages;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Schedulers.CMITask;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.Nullable;

public class HologramManager_v2 {
    /**
     * Keyed by the lowercased hologram name, so names that differ only in case share one entry;
     * addHologram, getByName and removeHolo all lowercase before access.
     */
    private static HashMap<String, CMIHologram_v2> holograms = new HashMap<>();
    /**
     * Lowercased group name to its members; changed only through updateHologramGroup, which drops
     * a key once its set becomes empty.
     */
    private static HashMap<String, Set<CMIHologram_v2>> hologramsByGroup = new HashMap<>();
    /**
     * World name, then chunk, then the holograms whose update area covers that chunk. This is a
     * coarse index: callers still run an exact area or distance test. The inner maps and sets are
     * a plain HashMap and HashSet, which is why the getAll lookups iterate a copy.
     */
    protected static Map<String, Map<CMIChunkReference, Set<CMIHologram_v2>>> chunkHoloUpdateRange = new ConcurrentHashMap<>();
    /**
     * Same layout as the update index, built from each hologram's visibility area instead.
     */
    protected static Map<String, Map<CMIChunkReference, Set<CMIHologram_v2>>> chunkHoloVisibilityRange = new ConcurrentHashMap<>();
    /**
     * Player UUID to the holograms the player is counted as inside the update range of; each set
     * is a CopyOnWriteArraySet created by addToUpdateRange.
     */
    private static Map<UUID, Set<CMIHologram_v2>> playersInUpdateRange = new ConcurrentHashMap<>();
    /**
     * Player UUID to the holograms the player is counted as inside the visibility range of; filled
     * by addToVisibilityRange.
     */
    private static Map<UUID, Set<CMIHologram_v2>> playersInVisibilityRange = new ConcurrentHashMap<>();
    /**
     * Players currently registered with the packet injector; recheckInteractableHolograms keeps it
     * in step so add or remove is only scheduled when the state changes.
     */
    private static Set<UUID> inPacketListener = new HashSet<>();

    /**
     * Pending delayed save; non-null means a write is queued, which save uses to merge repeated
     * calls and stop uses to flush at once.
     */
    private CMITask saveScheduler = null;

    /**
     * Drops the player's range sets and packet-listener flag without hiding anything. Any hiding
     * through clearCachedData has to happen before this call, because that method reads the
     * update-range set removed here.
     */
    public void clearCache(UUID uuid) {
        playersInUpdateRange.remove(uuid);
        playersInVisibilityRange.remove(uuid);
        inPacketListener.remove(uuid);
    }

    /**
     * Hides each hologram in the player's update-range set for that player; the set itself stays
     * in place, and with no set nothing happens.
     */
    public void clearCachedData(UUID uuid) {
        Optional.ofNullable(getPlayerActiveHolograms(uuid)).ifPresent(holos -> {
            holos.forEach(holo -> holo.hide(uuid));
        });
    }

    public HologramManager_v2(CMI plugin) {
        this.plugin = plugin;
    }

    /**
     * Writes only when a delayed save is pending: the task is cancelled and the file written
     * immediately so queued edits are not lost. With nothing pending no write occurs.
     */
    public void stop() {
        if (saveScheduler != null) {
            saveScheduler.cancel();
            saveScheduler = null;
            saveHolograms();
        }
    }

    public void addHologram(CMIHologram_v2 hologram) {
        addHologram(hologram, true);
    }

    public void addHologram(CMIHologram_v2 hologram, boolean updatePlayers) {
        addHologram(hologram, updatePlayers, true);
    }

    /**
     * Ignored while the holograms module is disabled. A different instance already stored under
     * the same lowercased name is removed from the server before being replaced, while re-adding
     * the same instance keeps it. The group call re-files the hologram under its current group. An
     * exception in the chunk or player steps is printed and not rethrown, so the hologram stays in
     * the name map either way.
     */
    public void addHologram(CMIHologram_v2 hologram, boolean updatePlayers, boolean recalculate) {
        if (!CMIModule.holograms.isEnabled())
            return;

        // removing excising holo from server
        CMIHologram_v2 c = holograms.get(hologram.getName().toLowerCase());
        if (c != null && !hologram.equals(c)) {
            c.remove();
        }

        holograms.put(hologram.getName().toLowerCase(), hologram);
        updateHologramGroup(hologram, hologram.getSettings().getGroup());
        try {
            // With recalculate false the chunk indexes are left as they were for this hologram, so
            // location lookups reflect its earlier registration.
            if (recalculate)
                recalculateChunks(hologram);
            if (updatePlayers) {
                // Both passes receive updatePlayers, which is always true inside this branch, so
                // players found in range also get their update requests.
                addPlayersByUpdateRange(hologram, updatePlayers);
                addPlayersByVisibilityRange(hologram, updatePlayers);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Full rebuild: each index is cleared and refilled from every registered hologram; holograms
     * whose world is not loaded are deferred by the per-hologram methods until that world loads.
     */
    public void recalculateChunks() {
        chunkHoloUpdateRange.clear();
        for (Entry<String, CMIHologram_v2> one : holograms.entrySet()) {
            recalculateUpdateChunks(one.getValue());
        }
        chunkHoloVisibilityRange.clear();
        for (Entry<String, CMIHologram_v2> one : holograms.entrySet()) {
            recalculateVisibilityChunks(one.getValue());
        }
    }

    /**
     * Removes the hologram from the chunk sets of its current update and visibility areas; chunks
     * outside those areas are not scanned and emptied sets are left in place. With no world the
     * method returns without touching either index.
     */
    public void removeChunkRecords(CMIHologram_v2 holo) {

        if (holo.getWorld() == null || holo.getWorld().getName() == null)
            return;

        String world = holo.getWorldName();

        Map<CMIChunkReference, Set<CMIHologram_v2>> chunks = chunkHoloUpdateRange.get(world);
        if (chunks != null) {
            for (CMIChunkReference one : holo.getUpdateArea().getChunks()) {
                Set<CMIHologram_v2> list = chunks.get(one);
                if (list == null)
                    continue;
                list.remove(holo);
                chunks.put(one, list);
            }
        }

        Map<CMIChunkReference, Set<CMIHologram_v2>> chunks2 = chunkHoloVisibilityRange.get(world);
        if (chunks2 != null) {
            for (CMIChunkReference one : holo.getVisibilityArea().getChunks()) {
                Set<CMIHologram_v2> list = chunks2.get(one);
                if (list == null)
                    continue;
                list.remove(holo);
                chunks2.put(one, list);
                chunkHoloVisibilityRange.put(world, chunks2);
            }
        }
    }

    /**
     * Order matters: entries are removed using the areas the hologram was registered under, the
     * areas are then reset, and registration runs on the fresh areas. Reversing the first two
     * steps would leave stale entries under the old chunks.
     */
    public void recalculateChunks(CMIHologram_v2 holo) {
        removeChunkRecords(holo);

        holo.resetVisibilityArea();
        holo.resetUpdateArea();

        recalculateUpdateChunks(holo);
        recalculateVisibilityChunks(holo);
    }

    /**
     * Adds the hologram to the set of every chunk in its update area, creating the world map and
     * chunk sets on demand; one hologram normally sits in several chunk sets.
     */
    private void recalculateUpdateChunks(CMIHologram_v2 holo) {
        // When the world is not loaded, registration is deferred. This callback attaches the
        // loaded world to the location and then registers update chunks.
        if (holo.getWorld() == null) {
            UpdateOnWorldLoad callback = new UpdateOnWorldLoad() {
                @Override
                public void update(World world) {
                    holo.getLocation().setWorld(world);
                    recalculateUpdateChunks(holo);
                }
            };
            CMIWorldListener.delayRecheck(holo.getWorldName(), callback);
            return;
        }

        Map<CMIChunkReference, Set<CMIHologram_v2>> chunks = chunkHoloUpdateRange.computeIfAbsent(holo.getWorldName(), map -> new HashMap<>());
        for (CMIChunkReference one : holo.getUpdateArea().getChunks()) {
            Set<CMIHologram_v2> list = chunks.computeIfAbsent(one, map -> new HashSet<>());
            list.add(holo);
        }
        chunkHoloUpdateRange.put(holo.getWorldName(), chunks);
    }

    /**
     * Visibility counterpart of the update registration; its deferred callback only re-runs this
     * registration once the world loads.
     */
    private void recalculateVisibilityChunks(CMIHologram_v2 holo) {
        if (holo.getWorld() == null) {
            UpdateOnWorldLoad callback = new UpdateOnWorldLoad() {
                @Override
                public void update(World world) {
                    recalculateVisibilityChunks(holo);
                }
            };
            CMIWorldListener.delayRecheck(holo.getWorldName(), callback);
            return;
        }

        Map<CMIChunkReference, Set<CMIHologram_v2>> chunks = chunkHoloVisibilityRange.computeIfAbsent(holo.getWorldName(), map -> new HashMap<>());
        for (CMIChunkReference one : holo.getVisibilityArea().getChunks()) {
            Set<CMIHologram_v2> list = chunks.computeIfAbsent(one, map -> new HashSet<>());
            list.add(holo);
        }
        chunkHoloVisibilityRange.put(holo.getWorldName(), chunks);

    }

    /**
     * Case-insensitive lookup; a null name returns null instead of throwing.
     */
    public CMIHologram_v2 getByName(String name) {
        if (name == null)
            return null;
        return holograms.get(name.toLowerCase());
    }

    /**
     * Exact-match lookup: only the chunk containing the location is checked, and a hologram
     * matches only when its Location.toString equals that of the given location, which covers
     * world, coordinates, yaw and pitch. A point half a block away in the same chunk therefore
     * returns null.
     */
    public CMIHologram_v2 getByUpdateRange(Location location) {
        if (location == null)
            return null;

        org.bukkit.World world = location.getWorld();
        if (world == null)
            return null;

        String worldName = world.getName();
        if (worldName == null)
            return null;

        CMIChunkReference loc = new CMIChunkReference(location);
        if (!chunkHoloUpdateRange.containsKey(worldName))
            return null;

        Map<CMIChunkReference, Set<CMIHologram_v2>> chunks = chunkHoloUpdateRange.get(worldName);
        if (!chunks.containsKey(loc)) {
            return null;
        }
        for (CMIHologram_v2 one : chunks.get(loc)) {
            if (one == null)
                continue;
            if (one.getLocation().toString().equals(location.toString()))
                return one;
        }
        return null;
    }

    /**
     * Exact-match lookup against the visibility index; same chunk-then-string test as the
     * update-range version.
     */
    public CMIHologram_v2 getByVisibilityRange(Location location) {
        if (location == null)
            return null;

        org.bukkit.World world = location.getWorld();
        if (world == null)
            return null;

        String worldName = world.getName();
        if (worldName == null)
            return null;

        CMIChunkReference loc = new CMIChunkReference(location);
        if (!chunkHoloVisibilityRange.containsKey(worldName))
            return null;

        Map<CMIChunkReference, Set<CMIHologram_v2>> chunks = chunkHoloVisibilityRange.get(worldName);
        if (!chunks.containsKey(loc)) {
            return null;
        }
        for (CMIHologram_v2 one : chunks.get(loc)) {
            if (one == null)
                continue;
            if (one.getLocation().toString().equals(location.toString()))
                return one;
        }
        return null;
    }

    /**
     * Two stages: the chunk index narrows to holograms registered under the location's chunk, then
     * containsLoc on each update area gives the exact test. The result is never null; a null
     * location, missing world or unindexed world gives an empty set.
     */
    public Set<CMIHologram_v2> getAllByUpdateRange(Location location) {
        Set<CMIHologram_v2> toReturn = new CopyOnWriteArraySet<CMIHologram_v2>();
        if (location == null)
            return toReturn;

        org.bukkit.World world = location.getWorld();
        if (world == null)
            return toReturn;

        String worldName = world.getName();
        if (worldName == null)
            return toReturn;

        CMIChunkReference loc = new CMIChunkReference(location);
        if (!chunkHoloUpdateRange.containsKey(worldName))
            return toReturn;

        Set<CMIHologram_v2> holos = chunkHoloUpdateRange.get(worldName).get(loc);

        if (holos == null)
            return toReturn;

        // Iterates a copy because the chunk set is a plain HashSet that registration can modify
        // while this runs.
        for (CMIHologram_v2 one : new HashSet<>(holos)) {
            if (one == null)
                continue;
            if (one.getUpdateArea().containsLoc(location))
                toReturn.add(one);
        }
        return toReturn;
    }

    /**
     * Visibility counterpart: chunk narrowing, then containsLoc on each visibility area; empty set
     * rather than null on any missing input.
     */
    public Set<CMIHologram_v2> getAllByVisibilityRange(Location location) {
        Set<CMIHologram_v2> toReturn = new CopyOnWriteArraySet<CMIHologram_v2>();
        if (location == null)
            return toReturn;

        org.bukkit.World world = location.getWorld();
        if (world == null)
            return toReturn;

        String worldName = world.getName();
        if (worldName == null)
            return toReturn;

        CMIChunkReference loc = new CMIChunkReference(location);
        if (!chunkHoloVisibilityRange.containsKey(worldName))
            return toReturn;

        Set<CMIHologram_v2> holos = chunkHoloVisibilityRange.get(worldName).get(loc);

        if (holos == null)
            return toReturn;

        for (CMIHologram_v2 one : new HashSet<>(holos)) {
            if (one == null)
                continue;
            if (one.getVisibilityArea().containsLoc(location))
                toReturn.add(one);
        }
        return toReturn;
    }

    /**
     * Unknown or offline UUIDs are ignored.
     */
    public void updatePlayer(UUID uuid) {
        Player player = Bukkit.getPlayer(uuid);
        if (player == null)
            return;
        updatePlayer(player, player.getLocation());
    }

    public void updatePlayer(Player player) {
        updatePlayer(player, player.getLocation());
    }

    /**
     * Runs the visibility diff first and the update-range diff second, both against the given
     * location rather than the player's current one.
     */
    public void updatePlayer(Player player, Location location) {
        Set<CMIHologram_v2> vis = updatePlayerPositionByVisibilityRange(player, location);
        // The update-range pass runs after the visibility pass, whether or not it found holograms.
        updatePlayerPositionByUpdateRange(player, location);
    }

    /**
     * Diffs the player's update-range set against the location. A tracked hologram leaves once its
     * distance exceeds its update range; an untracked candidate from the chunk index joins when
     * within range. Example with range 8: a tracked hologram at 9.5 is removed, an untracked one
     * at 6 is added. The candidate set is returned whether or not anything changed.
     */
    private Set<CMIHologram_v2> updatePlayerPositionByUpdateRange(Player player, Location location) {
        Set<CMIHologram_v2> inRange = playersInUpdateRange.get(player.getUniqueId());
        Set<CMIHologram_v2> holos = getAllByUpdateRange(location);

        Set<CMIHologram_v2> remove = new HashSet<CMIHologram_v2>();
        Set<CMIHologram_v2> add = new HashSet<CMIHologram_v2>();

        if (inRange != null) {
            for (CMIHologram_v2 one : inRange) {
                if (one.getLocation().distance(location) > one.getSettings().getUpdateRange())
                    remove.add(one);
            }

            for (CMIHologram_v2 one : holos) {
                if (inRange.contains(one))
                    continue;

                if (one.getLocation().distance(location) <= one.getSettings().getUpdateRange())
                    add.add(one);
            }
        } else {
            // A player with no set yet gets every candidate within range.
            for (CMIHologram_v2 one : holos) {
                if (one.getLocation().distance(location) <= one.getSettings().getUpdateRange())
                    add.add(one);
            }
        }

        // Removals are applied before additions, each through removeFromUpdateRange so the
        // hologram side and packet-listener state follow.
        for (CMIHologram_v2 one : remove) {
            removeFromUpdateRange(player.getUniqueId(), one);
        }

        // Without a CMIUser removals still happen but no hologram is added.
        CMIUser user = CMIUser.getUser(player);
        if (user != null) {
            boolean canSeeHolograms = user.getOptionState(PlayerOption.visibleHolograms);

            for (CMIHologram_v2 one : add) {

                // The condition reduces to: skip when the hologram requires permission and the
                // player lacks the hologram_$1 permission for its lowercased name.
                if (one.getSettings().isRequiresPermission() && (!one.getSettings().isRequiresPermission()
                    || !CMIPerm.hologram_$1.hasPermission(player, one.getName().toLowerCase())))
                    continue;

                // With the visibleHolograms option off, only holograms saved to file are skipped;
                // holograms with saveToFile false are still added.
                if (!canSeeHolograms && one.getSettings().isSaveToFile())
                    continue;

                addToUpdateRange(player.getUniqueId(), one);
            }

            return holos;
        }

        return holos;
    }

    /**
     * Same diff as the update pass but using each hologram's visibility range; every accepted
     * hologram goes through addToVisibilityRange, which sends a Show request.
     */
    private Set<CMIHologram_v2> updatePlayerPositionByVisibilityRange(Player player, Location location) {
        Set<CMIHologram_v2> inRange = playersInVisibilityRange.get(player.getUniqueId());
        Set<CMIHologram_v2> holos = getAllByVisibilityRange(location);

        Set<CMIHologram_v2> remove = new HashSet<CMIHologram_v2>();
        Set<CMIHologram_v2> add = new HashSet<CMIHologram_v2>();

        if (inRange != null) {
            for (CMIHologram_v2 one : inRange) {
                if (one.getLocation().distance(location) > one.getSettings().getVisibilityRange())
                    remove.add(one);
            }

            for (CMIHologram_v2 one : holos) {
                if (inRange.contains(one))
                    continue;
                if (one.getLocation().distance(location) <= one.getSettings().getVisibilityRange())
                    add.add(one);
            }
        } else {
            for (CMIHologram_v2 one : holos) {
                if (one.getLocation().distance(location) <= one.getSettings().getVisibilityRange())
                    add.add(one);
            }
        }

        for (CMIHologram_v2 one : remove) {
            removeFromVisibilityRange(player.getUniqueId(), one);
        }

        boolean canSeeHolograms = CMIUser.getUser(player).getOptionState(PlayerOption.visibleHolograms);

        for (CMIHologram_v2 one : add) {

            if (one.getSettings().isRequiresPermission() && (!one.getSettings().isRequiresPermission()
                || !CMIPerm.hologram_$1.hasPermission(player, one.getName().toLowerCase()))) {
                continue;
            }

            if (!canSeeHolograms && one.getSettings().isSaveToFile())
                continue;

            CMIDebug.d("add to visi", player.getName());

            addToVisibilityRange(player.getUniqueId(), one);
        }
        return holos;
    }

    /**
     * Defaults shared by all holograms through the static getters; these initial values apply
     * until loadConfig runs.
     */
    private static int visualRange = 16;
    private static int updateRange = 8;
    private static int updateIntervalTicks = 0;
    private static int pageChangeIntervalTicks = 0;
    private static String basePrefix = "{#white}";
    private static String hoverPrefix = "{#gray}";

    /**
     * Registers explanatory comments and reads the defaults. viewRange is clamped to 1–128 and
     * updateRange to 0–128, so a configured viewRange of 200 becomes 128 and 0 becomes 1. Both
     * intervals default to 0, and the two prefixes are taken as written with the given fallbacks.
     */
    public void loadConfig() {
        ConfigReader config = plugin.getConfigManager().getConfig();
        config.addComment("Holograms.Defaults.viewRange", "Default value for hologram view range", "This defines from how far holograms will appear for the player or when they will disapear");
        visualRange = CMINumber.clamp(config.get("Holograms.Defaults.viewRange", 16), 1, 128);
        config.addComment("Holograms.Defaults.updateRange", "Default value for hologram update range", "This defines how close player should get for hologram to start updating its text",
            "Keep it at reasoble numbers as there is no point to update hologram across map");
        updateRange = CMINumber.clamp(config.get("Holograms.Defaults.updateRange", 8), 0, 128);


        config.addComment("Holograms.Defaults.Interval.Update", "Defines default update interval in ticks, 20 ticks = 1 second",
            "When value is set to 0 or lower, holograms will not be updated",
            "This only applies for holograms with dynamic contents");

        updateIntervalTicks = config.get("Holograms.Defaults.Interval.Update", 0);
        updateIntervalTicks = CMINumber.clamp(updateIntervalTicks, 0, updateIntervalTicks);


        config.addComment("Holograms.Defaults.pageChangeInterval", "Defines default page change interval in ticks",
            "When value is set to 0 or lower, pages will not be changed");
        pageChangeIntervalTicks = config.get("Holograms.Defaults.pageChangeInterval", 0);
        pageChangeIntervalTicks = CMINumber.clamp(pageChangeIntervalTicks, 0, pageChangeIntervalTicks);


        config.addComment("Holograms.Defaults.Interaction.BasePrefix", "Prefix to be used for lines utilizing CText",
            "This only applies for the sections that have set commands and will not have effect on basic text even with hover text");
        basePrefix = config.get("Holograms.Defaults.Interaction.BasePrefix", "{#white}");

        config.addComment("Holograms.Defaults.Interaction.HoverPrefix", "Prefix to be used for lines utilizing CText when you hover over it", "Can be overriden with hologram editor");
        hoverPrefix = config.get("Holograms.Defaults.Interaction.HoverPrefix", "{#gray}");

        CMIDisplay display = new CMIDisplay(null, null);
    }

    public static int getDefaultVisibilityRange() {
        return visualRange;
    }

    public static int getDefaultUpdateRange() {
        return updateRange;
    }

    public static int getDefaultUpdateInterval() {
        return updateIntervalTicks;
    }

    public static int getDefaultpageChangeInterval() {
        return pageChangeIntervalTicks;
    }

    public static String getBasePrefix() {
        return basePrefix;
    }

    public static String getHoverPrefix() {
        return hoverPrefix;
    }

    private CMI plugin;

    private CMIHologramLine_v2 autoPage;

    /**
     * Built lazily from the autoPage locale text of the hologram2 command and cached; reload
     * clears it so the text is rebuilt on next use.
     */
    public CMIHologramLine_v2 getAutoPageLine() {
        if (autoPage == null)
            autoPage = new CMIHologramLine_v2().setText(CMILC.getIM(hologram2.class, "autoPage"));
        return autoPage;
    }

    private String fileName = "Holograms_v2.yml";

    /**
     * Order: stop flushes any pending save so edits reach the file before it is re-read, the
     * cached auto-page line is dropped, every hologram is hidden at once, and load runs only after
     * all hide futures complete, on whichever thread completes the last of them.
     */
    public void reload() {

        stop();

        autoPage = null;

        List<CompletableFuture<Void>> futures = new ArrayList<>();

        for (CMIHologram_v2 one : holograms.values()) {
            futures.add(one.instantHide());
        }

        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
            .thenRun(() -> {
                load();
            });
    }

    /**
     * Rebuilds from Saves/Holograms_v2.yml. The group and chunk indexes are cleared but the name
     * map is not: each loaded hologram goes through addHologram, which replaces a different
     * instance with the same lowercased name, and entries whose names are not in the file stay
     * registered.
     */
    public void load() {

        long time = System.currentTimeMillis();
        if (!CMIModule.holograms.isEnabled())
            return;

        hologramsByGroup.clear();
        chunkHoloUpdateRange.clear();
        chunkHoloVisibilityRange.clear();

        plugin.safeRenameFile(fileName.toLowerCase(), "Saves" + File.separator + fileName);

        File file = new File(plugin.getDataFolder(), "Saves" + File.separator + fileName);

        // A missing file is created empty and loading ends with nothing read; an IOException
        // during creation is ignored.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
            }
            return;
        }

        try {
            new ConfigReader(file);
        } catch (Throwable e2) {
            e2.printStackTrace();
        }

        YamlConfiguration config = null;

        try {
            config = YamlConfiguration.loadConfiguration(file);
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        }

        // An empty file returns before the load message and before the delayed player pass.
        if (config.getKeys(false).isEmpty())
            return;

        for (String one : config.getKeys(false)) {
            try {
                ConfigurationSection sec = config.getConfigurationSection(one);
                Map<String, Object> values = sec.getValues(true);
                // Each top-level key is a hologram name; it is injected as "Name" because the
                // section itself does not contain it. Since saving replaces dots with underscores,
                // a hologram saved as spawn.top loads back as spawn_top.
                values.put("Name", one);

                CMIHologram_v2 hologram = CMIHologram_v2.deserialize(values);

                if (hologram == null) {
                    CMIMessages.consoleMessage("Failed to load hologram " + one);
                    continue;
                }

                // Player updates are sent only once the plugin is fully loaded; during startup
                // holograms are only indexed. A failing entry is printed and skipped so the
                // remaining ones still load.
                addHologram(hologram, plugin.isFullyLoaded());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        plugin.loadMessage(holograms.size(), "holograms", System.currentTimeMillis() - time);

        // Three ticks later each online player's update-range pass runs from their current
        // location, registering players already standing near holograms.
        CMIScheduler.runTaskLater(plugin, () -> {
            for (Player one : Bukkit.getOnlinePlayers()) {
                updatePlayerPositionByUpdateRange(one, one.getLocation());
            }
        }, 3L);
    }

    /**
     * Merges bursts of edits: the first call schedules a write 60 ticks later (three seconds at 20
     * ticks per second) and calls while it is pending return at once. Clearing saveScheduler
     * inside the task lets the next call schedule again.
     */
    public void save() {
        if (saveScheduler != null)
            return;

        saveScheduler = CMIScheduler.runTaskLater(plugin, () -> {
            saveHolograms();
            saveScheduler = null;
        }, 60L);
    }

    /**
     * Rewrites the whole file: every top-level key is cleared, then each hologram with saveToFile
     * set is written under its name with dots replaced by underscores, because Bukkit
     * configuration treats dots as path separators. Holograms not saved to file disappear from it
     * on the next write.
     */
    private void saveHolograms() {
        if (!CMIModule.holograms.isEnabled())
            return;

        File file = new File(plugin.getDataFolder(), "Saves" + File.separator + fileName);

        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }

        ConfigReader cfg = null;
        try {
            cfg = new ConfigReader(file);
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        if (cfg == null)
            return;

        for (Entry<String, Object> one : cfg.getC().getValues(false).entrySet()) {
            cfg.getC().set(one.getKey(), null);
        }

        for (Entry<String, CMIHologram_v2> one : holograms.entrySet()) {
            CMIHologram_v2 hol = one.getValue();
            if (!hol.getSettings().isSaveToFile())
                continue;
            cfg.set(hol.getName().replace(".", "_"), hol.serialize());
        }

        cfg.save();
    }

    /**
     * Fully detaches a player: clears hover fake info, removes both range sets, merges them, and
     * for each hologram removes the UUID from its own sets and hides it for that player. Merging
     * into the removed update set is harmless since no map holds it any more.
     */
    public void removePlayerFromHologramUpdates(UUID uuid) {

        CMIHologramHoverData.getData(uuid).setFakeInfo(null);

        Set<CMIHologram_v2> update = playersInUpdateRange.remove(uuid);
        Set<CMIHologram_v2> holos = playersInVisibilityRange.remove(uuid);

        if (holos != null) {
            if (update == null)
                update = holos;
            else
                update.addAll(holos);
        }

        if (update == null)
            return;

        for (CMIHologram_v2 one : update) {
            Set<UUID> list = one.getPlayersFromVisibilityRange();
            if (list != null)
                list.remove(uuid);
            list = one.getPlayersFromUpdateRange();
            if (list != null)
                list.remove(uuid);
            one.hide(uuid);
        }
    }

    /**
     * Returns an already completed future when the visibility set is missing or empty; otherwise
     * issues one hol.hide() call per UUID in that set and completes when all of them complete. The
     * hologram's player sets are not changed here.
     */
    public CompletableFuture<Void> hide(CMIHologram_v2 hol) {
        Set<UUID> list = hol.getPlayersFromVisibilityRange();

        if (list == null || list.isEmpty())
            return CompletableFuture.completedFuture(null);

        List<CompletableFuture<Void>> futures = list.stream()
            .map(uuid -> hol.hide())
            .collect(Collectors.toList());

        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
    }

    /**
     * Hides the hologram, then once that finishes re-adds players inside its update area with
     * fresh update requests; group relocation uses this so members reappear at their new place.
     */
    public CompletableFuture<Void> reset(CMIHologram_v2 holo) {
        return hide(holo).thenRun(() -> addPlayersByUpdateRange(holo, true));
    }

    /**
     * Adds each player in the hologram's world whose location is inside the update area and who
     * passes the permission check. Only the hologram's own set is changed; the per-player
     * playersInUpdateRange map is not touched. Each added player's interactable state is
     * rechecked, and with update set a Text, Show and ShowIcon request is sent. recheckScheduler
     * runs once after the loop; with no requests an already completed future is returned.
     */
    public CompletableFuture<Void> addPlayersByUpdateRange(CMIHologram_v2 holo, boolean update) {
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        for (Player pl : holo.getWorld().getPlayers()) {
            if (!holo.getUpdateArea().containsLoc(pl.getLocation()))
                continue;
            if (holo.getSettings().isRequiresPermission() && !CMIPerm.hologram_$1.hasPermission(pl, 5000L, holo.getName().toLowerCase()))
                continue;
            holo.addPlayerToUpdateRange(pl.getUniqueId());
            recheckInteractableHolograms(pl);

            if (update) {
                futures.add(holo.requestUpdate(pl.getUniqueId(), CMIHologramUpdateType.Text, CMIHologramUpdateType.Show, CMIHologramUpdateType.ShowIcon));
            }
        }

        holo.recheckScheduler();

        if (futures.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }

        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
    }

    /**
     * Visibility counterpart: players inside the visibility area are recorded on the hologram and,
     * with update set, sent only a Show request; interactable state is not rechecked here.
     */
    public CompletableFuture<Void> addPlayersByVisibilityRange(CMIHologram_v2 holo, boolean update) {
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        for (Player pl : holo.getWorld().getPlayers()) {
            if (!holo.getVisibilityArea().containsLoc(pl.getLocation()))
                continue;
            if (holo.getSettings().isRequiresPermission() && !CMIPerm.hologram_$1.hasPermission(pl, 5000L, holo.getName().toLowerCase()))
                continue;
            holo.addPlayerToVisibilityRange(pl.getUniqueId());

            if (update) {
                futures.add(holo.requestUpdate(pl.getUniqueId(), CMIHologramUpdateType.Show));
            }
        }

        holo.recheckScheduler();

        if (futures.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }

        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
    }

    /**
     * Returns the live registry map itself, so changes made through it affect the registry
     * directly.
     */
    public HashMap<String, CMIHologram_v2> getHolograms() {
        return holograms;
    }

    // Sorting holograms by distance from player
    public List<CMIHologram_v2> getHologramsByDistance(Location one) {
        // Holograms in the location's world that are saved to file are ordered by squared distance
        // from their visibility area's middle point, truncated to int, so 25.9 and 25.1 both
        // become 25 and tie. Holograms in other worlds are appended afterwards unsorted and
        // without the saveToFile filter; those with no world are left out.
        HashMap<CMIHologram_v2, Integer> map = new HashMap<>();
        List<CMIHologram_v2> other = new ArrayList<>();
        for (Entry<String, CMIHologram_v2> r : holograms.entrySet()) {

            if (r.getValue().getWorld() == null)
                continue;

            if (!one.getWorld().equals(r.getValue().getWorld())) {
                other.add((CMIHologram_v2) r.getValue());
                continue;
            }

            if (!r.getValue().getSettings().isSaveToFile())
                continue;

            map.put(r.getValue(), (int) CMI.getInstance().getUtilManager().getDistanceSquared(r.getValue().getVisibilityArea().getMiddlePoint(), one.toVector()));
        }

        // The resulting order follows the iteration order of the map that sortByValueObject
        // returns.
        map = plugin.getSortingManager().sortByValueObject(map);

        List<CMIHologram_v2> result = new ArrayList<>();

        for (Entry<CMIHologram_v2, Integer> r : map.entrySet()) {
            result.add(r.getKey());
        }

        if (!other.isEmpty())
            result.addAll(other);

        return result;
    }

    /**
     * Order matters: the hologram leaves the name and group maps, is hidden while its visibility
     * set is still filled (hide reads that set), loses its chunk records and its place in every
     * player's range sets, is disabled, and only then has its own player sets cleared. Clearing
     * them before hiding would leave hide with nobody to hide from. A save is scheduled only for
     * holograms saved to file.
     */
    public void removeHolo(CMIHologram_v2 hol) {
        if (hol == null)
            return;

        holograms.remove(hol.getName().toLowerCase());
        updateHologramGroup(hol, null);
        hide(hol);

        removeChunkRecords(hol);

        for (Entry<UUID, Set<CMIHologram_v2>> one : playersInUpdateRange.entrySet()) {
            one.getValue().remove(hol);
        }

        for (Entry<UUID, Set<CMIHologram_v2>> one : playersInVisibilityRange.entrySet()) {
            one.getValue().remove(hol);
        }

        hol.disable();

        hol.getPlayersFromUpdateRange().clear();
        hol.getPlayersFromVisibilityRange().clear();

        if (hol.getSettings().isSaveToFile())
            save();
    }

    /**
     * True when the player has at least one hologram in their update-range set.
     */
    public boolean isNearHolo(UUID uuid) {
        Set<CMIHologram_v2> holos = playersInUpdateRange.get(uuid);
        if (holos != null && !holos.isEmpty())
            return true;
        return false;
    }

    public boolean recheckInteractableHolograms(UUID uuid) {
        return recheckInteractableHolograms(CMIUser.getOnlinePlayer(uuid));
    }

    /**
     * Keeps packet-injector registration matching whether any hologram in the player's update
     * range is interactable. When inPacketListener already matches, nothing is done. Otherwise add
     * or remove is scheduled with runTask while the set is updated immediately, so later calls see
     * the intended state before the task has run. Returns false only for a null player.
     */
    public boolean recheckInteractableHolograms(Player player) {
        if (player == null)
            return false;

        Set<CMIHologram_v2> holos = playersInUpdateRange.get(player.getUniqueId());

        // With no holograms in update range, nothing counts as interactable.
        if (holos == null)
            holos = new HashSet<>();

        boolean interactable = false;

        for (CMIHologram_v2 one : holos) {
            if (!one.getInteractionSettings().isInteractable())
                continue;
            interactable = true;
            break;
        }

        // Since && binds tighter than ||, this reads as interactable and listed, or not
        // interactable and not listed.
        if (interactable && inPacketListener.contains(player.getUniqueId()) || (!interactable && !inPacketListener.contains(player.getUniqueId())))
            return true;

        try {
            if (!interactable) {
                CMIScheduler.runTask(plugin, () -> {
                    plugin.getPacketInjector().removePlayer(player);
                });
                inPacketListener.remove(player.getUniqueId());
            } else {
                CMIScheduler.runTask(plugin, () -> {
                    plugin.getPacketInjector().addPlayer(player);
                });
                inPacketListener.add(player.getUniqueId());
            }

        } catch (Exception | Error e) {
        }

        return true;
    }

    /**
     * The player's set is created on first use as a CopyOnWriteArraySet, so iterating it in
     * updatePlayer does not throw when it changes meanwhile. The hologram and the manager are both
     * updated before the interactable state is rechecked.
     */
    public void addToUpdateRange(UUID uuid, CMIHologram_v2 hol) {
        Set<CMIHologram_v2> holos = playersInUpdateRange.get(uuid);
        if (holos == null)
            holos = new CopyOnWriteArraySet<>();

        hol.addPlayerToUpdateRange(uuid);

        holos.add(hol);
        playersInUpdateRange.put(uuid, holos);

        recheckInteractableHolograms(uuid);
    }

    /**
     * Without a set for the player nothing happens, not even on the hologram side. The recheck
     * looks the player up online; for an offline player it receives null and returns false.
     */
    private void removeFromUpdateRange(UUID uuid, CMIHologram_v2 hol) {
        Set<CMIHologram_v2> holos = playersInUpdateRange.get(uuid);
        if (holos == null)
            return;

        hol.removePlayerFromUpdateRange(uuid);

        holos.remove(hol);
        recheckInteractableHolograms(CMIUser.getOnlinePlayer(uuid));
        playersInUpdateRange.put(uuid, holos);
    }

    /**
     * Records the player on both sides and returns the future of the Show request sent to that
     * player.
     */
    public CompletableFuture<Void> addToVisibilityRange(UUID uuid, CMIHologram_v2 hol) {
        Set<CMIHologram_v2> holos = playersInVisibilityRange.get(uuid);
        if (holos == null)
            holos = new CopyOnWriteArraySet<>();
        holos.add(hol);

        hol.addPlayerToVisibilityRange(uuid);

        playersInVisibilityRange.put(uuid, holos);

        return hol.requestUpdate(uuid, CMIHologramUpdateType.Show);
    }

    /**
     * Update range first, then visibility; the returned future is that of the visibility removal.
     */
    public CompletableFuture<Void> removePlayerFromHologram(UUID uuid, CMIHologram_v2 hol) {
        removeFromUpdateRange(uuid, hol);
        return removeFromVisibilityRange(uuid, hol);
    }

    /**
     * Without a set for the player an already completed future is returned and the hologram side
     * is left unchanged; otherwise the hologram's own removal future is returned.
     */
    private CompletableFuture<Void> removeFromVisibilityRange(UUID uuid, CMIHologram_v2 hol) {
        Set<CMIHologram_v2> holos = playersInVisibilityRange.get(uuid);
        if (holos == null)
            return CompletableFuture.completedFuture(null);
        holos.remove(hol);
        playersInVisibilityRange.put(uuid, holos);

        return hol.removePlayerFromVisibilityRange(uuid);
    }

    public void openGui(Player player, CMIHologram_v2 hol) {
        HologramGUIEditor_v2.openGui(player, hol);
    }

    /**
     * Calls hide on every registered hologram; the returned futures are not kept or awaited.
     */
    public void hideAllHolograms() {
        for (Entry<String, CMIHologram_v2> one : holograms.entrySet()) {
            hide(one.getValue());
        }
    }

    /**
     * Hides every registered hologram for one player without changing any range set.
     */
    public void hideAllHolograms(UUID uuid) {
        for (Entry<String, CMIHologram_v2> one : holograms.entrySet()) {
            one.getValue().hide(uuid);
        }
    }

    /**
     * Null when the player has no update-range set, either never added or cleared by clearCache or
     * removePlayerFromHologramUpdates.
     */
    @Nullable
    public Set<CMIHologram_v2> getPlayerActiveHolograms(UUID uuid) {
        return playersInUpdateRange.get(uuid);
    }

    @Nullable
    public Set<CMIHologram_v2> getPlayerVisibleHolograms(UUID uuid) {
        return playersInVisibilityRange.get(uuid);
    }

    /**
     * Updates a hologram's group, managing both the hologram's settings and the hologramsByGroup map.
     *
     * @param hologram the hologram to update
     * @param newGroup   the new group name (null to remove from any group)
     */
    public void updateHologramGroup(CMIHologram_v2 hologram, String newGroup) {
        CMIHologramSettings settings = hologram.getSettings();
        // The old group is read before setGroup overwrites it; removing the member and dropping an
        // emptied set keeps the map free of empty groups. Keys are lowercased, so "Lobby" and
        // "lobby" share one set, and passing the current group simply re-files the hologram, as
        // addHologram does.
        if (settings.getGroup() != null) {
            Set<CMIHologram_v2> set = hologramsByGroup.get(settings.getGroup().toLowerCase());
            if (set != null) {
                set.remove(hologram);
                if (set.isEmpty())
                    hologramsByGroup.remove(settings.getGroup().toLowerCase());
            }
        }

        settings.setGroup(newGroup);
        if (newGroup != null) {
            hologramsByGroup.computeIfAbsent(newGroup.toLowerCase(), k -> new HashSet<>())
                .add(hologram);
        }
    }

    /**
     * Returns a copy so callers can iterate while members change groups; a null group gives an
     * empty set.
     */
    public Set<CMIHologram_v2> getHologramsByGroup(String group) {
        if (group == null)
            return new HashSet<>();
        return new HashSet<>(hologramsByGroup.getOrDefault(group.toLowerCase(), new HashSet<>()));
    }

    /**
     * Averages the positions of holograms in the world of the first hologram the set's iterator
     * yields; members elsewhere or without a location are skipped. Example: members at x 0, 3 and
     * 6 with y 64 give x 3, y 64. An empty set, or a first member without location or world, gives
     * empty even if others are valid. The new Location has yaw and pitch 0.
     */
    public Optional<Location> getCenterLocation(Set<CMIHologram_v2> holograms) {
        if (holograms.isEmpty()) {
            return Optional.empty();
        }

        Location first = holograms.iterator().next().getLocation();
        if (first == null || first.getWorld() == null) {
            return Optional.empty();
        }
        String worldName = first.getWorld().getName();

        double totalX = 0, totalY = 0, totalZ = 0;
        int validCount = 0;

        for (CMIHologram_v2 hologram : holograms) {
            Location loc = hologram.getLocation();
            if (loc == null || loc.getWorld() == null || !loc.getWorld().getName().equals(worldName)) {
                continue;
            }
            totalX += loc.getX();
            totalY += loc.getY();
            totalZ += loc.getZ();
            validCount++;
        }

        if (validCount == 0) {
            return Optional.empty();
        }

        return Optional.of(new Location(
            first.getWorld(),
            totalX / validCount,
            totalY / validCount,
            totalZ / validCount
        ));
    }

    /**
     * Null when the group has no members or no center can be computed.
     */
    public Location getCenterOfGroup(String group) {
        Set<CMIHologram_v2> groupHolograms = getHologramsByGroup(group);
        if (groupHolograms.isEmpty()) {
            return null;
        }
        Optional<Location> optCenter = getCenterLocation(groupHolograms);
        if (!optCenter.isPresent()) {
            return null;
        }
        return optCenter.get();
    }

    /**
     * Moves the group so its center lands on newCenter while each member keeps its offset.
     * Example: old center (10,64,10), member (12,65,10), new center (100,70,100) gives
     * (102,71,100). newCenter is cloned per member so the caller's object is untouched; each
     * member is reset and one save is scheduled at the end.
     */
    public void relocateHologramGroup(Location newCenter, String group) {
        Set<CMIHologram_v2> groupHolograms = getHologramsByGroup(group);
        if (groupHolograms.isEmpty()) {
            return;
        }

        Optional<Location> optOldCenter = getCenterLocation(groupHolograms);
        if (!optOldCenter.isPresent()) {
            return;
        }
        Vector oldCenter = optOldCenter.get().toVector();

        for (CMIHologram_v2 holo : groupHolograms) {
            Vector relative = holo.getLocation().toVector().subtract(oldCenter);
            Location target = newCenter.clone();
            target.add(relative);
            holo.setLocation(target);
            reset(holo);
        }
        save();
    }

    /**
     * Location.add changes each member's own Location object in place before it is passed to
     * setLocation; every member then gets a full update and one save follows the loop.
     */
    public void shiftHologramGroup(Vector direction, String group) {
        Set<CMIHologram_v2> groupHolograms = getHologramsByGroup(group);
        if (groupHolograms.isEmpty()) {
            return;
        }

        for (CMIHologram_v2 holo : groupHolograms) {
            holo.setLocation(holo.getLocation().add(direction));
            holo.requestFullUpdate();
        }
        save();
    }

    /**
     * Rotates a hologram group by a specified vertical and horizontal angle around a specified origin.
     *
     * @param yawDelta  the yaw angle in degrees to shift the holograms
     * @param pitchDelta   the pitch angle in degrees to shift the holograms
     * @param group     the group of holograms to rotate
     * @param origin    the origin point to rotate around
     */
    public void rotateHologramGroup(int yawDelta, int pitchDelta, String group, Location origin) {
        // Trig values are computed once for the whole group; each member is rotated about origin,
        // first around Y by yaw, then around X by pitch, and its own yaw and pitch are turned by
        // the same deltas.
        Set<CMIHologram_v2> groupHolograms = getHologramsByGroup(group);
        if (groupHolograms.isEmpty()) {
            return;
        }

        // Convert degrees to radians
        double yawRadians = Math.toRadians(yawDelta);
        double pitchRadians = Math.toRadians(pitchDelta);

        // Precompute trig values
        double cosYaw = Math.cos(yawRadians);
        double sinYaw = Math.sin(yawRadians);
        double cosPitch = Math.cos(pitchRadians);
        double sinPitch = Math.sin(pitchRadians);

        for (CMIHologram_v2 holo : groupHolograms) {
            // Translate hologram position to origin-relative coordinates
            Vector relativePos = holo.getLocation().toVector().subtract(origin.toVector());

            // Hologram at the origin keeps its position, only its yaw and pitch change
            if (relativePos.lengthSquared() == 0) {
                // Normalizes as (angle + delta + 360) % 360: 350 plus 20 gives 730 % 360 = 10, and
                // 10 minus 30 gives 340. A sum below -360 stays negative under Java's remainder.
                holo.getSettings().setYaw((holo.getSettings().getYaw() + yawDelta + 360) % 360);
                holo.getSettings().setPitch((holo.getSettings().getPitch() + pitchDelta + 360) % 360);
                holo.requestFullUpdate();
                continue;
            }

            // Rotate around Y axis (yaw)
            double x = relativePos.getX();
            double z = relativePos.getZ();
            // Rotation in the XZ plane: x' = x cos − z sin, z' = x sin + z cos. With yaw 90 a
            // relative offset (2,0,0) becomes roughly (0,0,2), with tiny floating residue since
            // cos 90° is not exactly 0.
            double rotatedX = x * cosYaw - z * sinYaw;
            double rotatedZ = x * sinYaw + z * cosYaw;
            relativePos.setX(rotatedX).setZ(rotatedZ);

            // Rotate around X axis (pitch)
            double y = relativePos.getY();
            // Pitch acts on Y and the already yaw-rotated Z, so yaw-then-pitch differs from the
            // reverse order. With pitch 90, an offset of y 1, z 0 becomes about y 0, z 1.
            double rotatedY = y * cosPitch - rotatedZ * sinPitch; // Update y using rotated z from yaw
            rotatedZ = y * sinPitch + rotatedZ * cosPitch;
            relativePos.setY(rotatedY).setZ(rotatedZ);

            // Translate back to world coordinates
            Location newLocation = origin.clone().add(relativePos);
            holo.setLocation(newLocation);

            // Update the hologram's yaw and pitch
            holo.getSettings().setYaw((holo.getSettings().getYaw() + yawDelta + 360) % 360);
            holo.getSettings().setPitch((holo.getSettings().getPitch() + pitchDelta + 360) % 360);
            holo.requestFullUpdate();
        }
        save();
    }

    /**
     * Rotates a hologram group by a specified yaw angle around a specified origin.
     *
     * @param angle  the yaw angle in degrees to shift the holograms
     * @param group  the group of holograms to rotate
     * @param origin the origin point to rotate around
     */
    public void rotateHologramYawGroup(int angle, String group, Location origin) {
        // Yaw-only variant: the same XZ rotation around origin with Y left unchanged. With angle
        // 180, an offset (3,1,0) becomes about (−3,1,0). A member exactly at origin only has its
        // yaw turned.
        Set<CMIHologram_v2> groupHolograms = getHologramsByGroup(group);
        if (groupHolograms.isEmpty()) {
            return;
        }

        for (CMIHologram_v2 holo : groupHolograms) {
            // Translate hologram position to origin-relative coordinates
            Vector relativePos = holo.getLocation().toVector().subtract(origin.toVector());

            // Hologram at the origin keeps its position
            if (relativePos.lengthSquared() == 0) {
                // No rotation needed for position, but update yaw
                holo.getSettings().setYaw((holo.getSettings().getYaw() + angle + 360) % 360);
                holo.requestFullUpdate();
                continue;
            }

            // Convert degrees to radians
            double radians = Math.toRadians(angle);

            // Rotate around Y axis
            double x = relativePos.getX();
            double z = relativePos.getZ();
            double cos = Math.cos(radians);
            double sin = Math.sin(radians);

            double rotatedX = x * cos - z * sin;
            double rotatedZ = x * sin + z * cos;

            // Update relative position with rotated coordinates
            relativePos.setX(rotatedX).setZ(rotatedZ);

            // Translate back to world coordinates
            Location newLocation = origin.clone().add(relativePos);
            holo.setLocation(newLocation);

            // Update the hologram's yaw angle
            holo.getSettings().setYaw((holo.getSettings().getYaw() + angle + 360) % 360);
            holo.requestFullUpdate();
        }
        save();
    }

    /**
     * The hover-based check runs first; only when it yields null does the angle-based approximate
     * search run.
     */
    public CompletableFuture<CMIHologram_v2> getLookingAt(UUID uuid) {
        return getLookingAtHologram(uuid)
            .thenCompose(hologram -> {
                if (hologram != null) {
                    return CompletableFuture.completedFuture(hologram);
                }
                return getLookingAtHologramApproximate(uuid);
            });
    }

    /**
     * Clears the player's stored aim record, has each visible hologram's hover module check the
     * player's position, and after all checks complete reads the record they leave. Clearing first
     * keeps a result from an earlier check from being returned. Null for a null UUID, no visible
     * set or no record; an exception while reading is printed and gives null.
     */
    public CompletableFuture<CMIHologram_v2> getLookingAtHologram(UUID uuid) {
        if (uuid == null)
            return CompletableFuture.completedFuture(null);

        CMIAiming_v2.removeAimAt(uuid);
        Set<CMIHologram_v2> holos = getPlayerVisibleHolograms(uuid);
        if (holos == null)
            return CompletableFuture.completedFuture(null);

        List<CompletableFuture<Void>> futures = new ArrayList<>();

        for (CMIHologram_v2 one : holos) {
            CMIHologramHoverModule hover = one.getHoverModule();
            futures.add(hover.checkHoverPosition(uuid, true));
        }

        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
            .thenApply(v -> {
                try {
                    CMIAiming_v2 line = CMIAiming_v2.getAimAt(uuid);
                    return line != null ? line.getAimAt() : null;
                } catch (Throwable e) {
                    e.printStackTrace();
                    return null;
                }
            });
    }

    /**
     * Chooses the visible hologram whose center is at the smallest angle from the player's view
     * direction, within 45 degrees. Example: holograms at 10° and 30° give the one at 10°; a
     * single one at 50° gives null. Distance is not considered and the result is computed
     * synchronously.
     */
    public CompletableFuture<CMIHologram_v2> getLookingAtHologramApproximate(UUID uuid) {
        if (uuid == null) {
            return CompletableFuture.completedFuture(null);
        }

        Set<CMIHologram_v2> holos = getPlayerVisibleHolograms(uuid);
        if (holos == null || holos.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }

        Player player = Bukkit.getPlayer(uuid);
        if (player == null) {
            return CompletableFuture.completedFuture(null);
        }

        Location eyeLoc = player.getEyeLocation();
        Vector direction = eyeLoc.getDirection().normalize();

        CMIHologram_v2 closest = null;
        double maxAngle = Math.toRadians(45);
        double minAngle = Double.MAX_VALUE;

        for (CMIHologram_v2 holo : holos) {

            Location hLoc = holo.getCenterLocation();

            if (hLoc == null || !hLoc.getWorld().equals(eyeLoc.getWorld())) {
                continue;
            }

            Vector toHologram = hLoc.toVector().subtract(eyeLoc.toVector()).normalize();
            double angle = direction.angle(toHologram);

            if (angle <= maxAngle && angle < minAngle) {
                minAngle = angle;
                closest = holo;
            }
        }

        return CompletableFuture.completedFuture(closest);
    }
}
