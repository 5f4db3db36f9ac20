/*
 * Keeps the server-wide registry of holograms and indexes them by lower-case name, by group and by
 * the chunks their update and visibility areas cover, and tracks which holograms each player is
 * currently in range of. Player movement feeds updatePlayerPositionByUpdateRange, which compares
 * the chunk-index lookup with the player's previous sets and calls the add and remove range
 * methods that keep the per-player maps here and each hologram's own player sets in step. load
 * rebuilds the registry from the Saves YAML file, reading section-based keys or older flat keys,
 * while save debounces writes and saveHolograms writes every persistent hologram back. Group
 * helpers move, shift or rotate all holograms of a group around a computed center and then
 * schedule a save. All index maps are static, so every instance shares the same state.
 */
package com.Quarilor.CMI.Modules.Holograms_v2;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Modules.Display.CMIBillboard;
import com.Quarilor.CMI.Modules.Display.CMIDisplay;
import com.Quarilor.CMI.Modules.Display.CMITextAlignment;
import com.Quarilor.CMI.Modules.ModuleHandling.CMIModule;
import com.Quarilor.CMI.Modules.Packets.PacketHandler;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.PlayerOptions.PlayerOption;
import com.Quarilor.CMI.Modules.Worlds.CMIWorldListener;
import com.Quarilor.CMI.Modules.Worlds.UpdateOnWorldLoad;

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

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Container.CMIChunkReference;
import net.Quarilor.CMILib.Container.CMILocation;
import net.Quarilor.CMILib.Container.CMINumber;
import net.Quarilor.CMILib.Container.CMIVector3D;
import net.Quarilor.CMILib.Effects.CMIEffectManager;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Schedulers.CMITask;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.Nullable;

public class HologramManager_v2 {

    /**
     * Keyed by the lower-cased hologram name, so getByName lookups ignore case and two names that
     * differ only in case collide.
     */
    private static HashMap<String, CMIHologramBase_v2> holograms = new HashMap<String, CMIHologramBase_v2>();
    /**
     * Maps a lower-cased group name to its member holograms. It stays current only through
     * updateHologramGroup, which deletes a group entry once its set becomes empty.
     */
    private static HashMap<String, Set<CMIHologramBase_v2>> hologramsByGroup = new HashMap<String, Set<CMIHologramBase_v2>>();

    /**
     * Maps world name to chunk to the holograms whose update area touches that chunk. Only the
     * outer map is concurrent; the per-world maps and per-chunk sets are plain HashMap and
     * HashSet, which is why the bulk readers copy a chunk set before iterating it.
     */
    protected static Map<String, Map<CMIChunkReference, Set<CMIHologramBase_v2>>> chunkHoloUpdateRange = new ConcurrentHashMap<String, Map<CMIChunkReference, Set<CMIHologramBase_v2>>>();
    protected static Map<String, Map<CMIChunkReference, Set<CMIHologramBase_v2>>> chunkHoloVisibilityRange = new ConcurrentHashMap<String, Map<CMIChunkReference, Set<CMIHologramBase_v2>>>();;
    /**
     * Maps a player to the holograms whose update area contains them. Sets stored here are
     * CopyOnWriteArraySet instances, either from getAllByUpdateRange or from addToUpdateRange, so
     * they can be iterated while other calls add or remove members.
     */
    private static Map<UUID, Set<CMIHologramBase_v2>> playersInUpdateRange = new ConcurrentHashMap<UUID, Set<CMIHologramBase_v2>>();
    /**
     * Maps a player to the holograms currently shown to them. It changes through
     * addToVisibilityRange and removeFromVisibilityRange and is emptied per player by the clear
     * and remove methods.
     */
    private static Map<UUID, Set<CMIHologramBase_v2>> playersInVisibilityRange = new ConcurrentHashMap<UUID, Set<CMIHologramBase_v2>>();

    /**
     * Players currently registered with the packet injector. recheckInteractableHolograms compares
     * this set with whether any hologram in range is interactable and toggles registration only
     * when the two disagree.
     */
    private static Set<UUID> inPacketListener = new HashSet<>();

    /**
     * Drops the player's cached range sets and packet-listener flag without hiding anything or
     * touching the holograms' own player sets. removePlayerFromHologramUpdates is the variant that
     * also cleans up the holograms.
     */
    public void clearCache(UUID uuid) {
        playersInUpdateRange.remove(uuid);
        playersInVisibilityRange.remove(uuid);
        inPacketListener.remove(uuid);
    }

    /**
     * Hides every hologram in the player's update-range set for that player. The visibility-range
     * set is not consulted, and a player with no set is a no-op.
     */
    public void clearCachedData(UUID uuid) {
        Optional.ofNullable(getPlayerActiveHolograms(uuid)).ifPresent(r -> r.forEach(c -> c.hide(uuid)));
    }

    private CMI plugin;

    public HologramManager_v2(CMI plugin) {
        this.plugin = plugin;
    }

    /**
     * Flushes a pending debounced save at once: the delayed task is cancelled and saveHolograms
     * runs in its place. When no save is pending, nothing is written.
     */
    public void stop() {
        if (saveScheduler != null) {
            saveScheduler.cancel();
            saveScheduler = null;
            saveHolograms();
        }
    }

    public void addHologram(CMIHologramBase_v2 hologram) {
        addHologram(hologram, true);
    }

    public void addHologram(CMIHologramBase_v2 hologram, boolean addPlayers) {
        addHologram(hologram, addPlayers, true);
    }

    /**
     * Registers or replaces a hologram under its lower-cased name. A different object already
     * registered under that name is removed first, while re-adding the same object only refreshes
     * its indexes. Group indexing runs before the try block, so a failure in chunk calculation or
     * player assignment is printed and leaves the hologram registered but possibly without chunk
     * records or viewers. With the module disabled nothing is stored.
     */
    public void addHologram(CMIHologramBase_v2 hologram, boolean addPlayers, boolean recalculate) {
        if (!CMIModule.holograms.isEnabled())
            return;

        CMIHologramBase_v2 toReplace = holograms.get(hologram.getName().toLowerCase());
        if (toReplace != null && !hologram.equals(toReplace)) {
            toReplace.remove();
        }

        holograms.put(hologram.getName().toLowerCase(), hologram);

        // Passing the current group removes the hologram from that group's set and adds it back,
        // which re-indexes it after a replacement without changing the group.
        updateHologramGroup(hologram, hologram.getSettings().getGroup());

        try {
            if (recalculate)
                recalculateChunks(hologram);

            // Both passes use update=false, so players are only recorded on the hologram and no
            // update is requested for them here.
            if (addPlayers) {
                addPlayersByUpdateRange(hologram, false);
                addPlayersByVisibilityRange(hologram, false);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds both chunk indexes from scratch for every registered hologram. Holograms whose
     * world is not loaded get a world-load callback instead of records, so the indexes can stay
     * incomplete until those worlds load.
     */
    public void recalculateChunks() {
        chunkHoloUpdateRange.clear();
        for (Entry<String, CMIHologramBase_v2> one : holograms.entrySet()) {
            recalculateUpdateChunks(one.getValue());
        }
        chunkHoloVisibilityRange.clear();
        for (Entry<String, CMIHologramBase_v2> one : holograms.entrySet()) {
            recalculateVisibilityChunks(one.getValue());
        }
    }

    /**
     * Removes the hologram from the chunks its update and visibility areas cover at the moment of
     * the call. It must run while those areas still match what was indexed: if the location
     * changes first, the old chunk entries stay behind. Chunk sets that become empty are left in
     * place.
     */
    public void removeChunkRecords(CMIHologramBase_v2 hologram) {
        if (hologram.getWorld() == null || hologram.getWorld().getName() == null)
            return;

        Map<CMIChunkReference, Set<CMIHologramBase_v2>> m = chunkHoloUpdateRange.get(hologram.getWorld().getName());
        if (m != null) {
            for (CMIChunkReference ch : hologram.getUpdateArea().getChunks()) {
                Set<CMIHologramBase_v2> list = m.get(ch);
                if (list == null)
                    continue;
                list.remove(hologram);
                m.put(ch, list);
            }
        }

        Map<CMIChunkReference, Set<CMIHologramBase_v2>> s = chunkHoloVisibilityRange.get(hologram.getWorld().getName());
        if (s != null) {
            for (CMIChunkReference ch : hologram.getVisibilityArea().getChunks()) {
                Set<CMIHologramBase_v2> list = s.get(ch);
                if (list == null)
                    continue;
                list.remove(hologram);
                s.put(ch, list);
                chunkHoloVisibilityRange.put(hologram.getWorld().getName(), s);
            }
        }
    }

    public void recalculateChunks(CMIHologramBase_v2 hologram) {
        recalculateUpdateChunks(hologram);
        recalculateVisibilityChunks(hologram);
    }

    /**
     * Adds the hologram to every chunk set its update area covers, creating the world map and
     * chunk sets as needed. Records are only ever added here, so moving a hologram needs
     * removeChunkRecords beforehand or a full recalculateChunks.
     */
    public void recalculateUpdateChunks(CMIHologramBase_v2 holo) {

        // The world is not loaded yet. The callback runs when that world loads, sets the world on
        // the hologram's location and then adds the update-chunk records.
        if (holo.getWorld() == null) {

            UpdateOnWorldLoad u = new UpdateOnWorldLoad() {
                @Override
                public void update(World world) {
                    holo.getLocation().setWorld(world);
                    recalculateUpdateChunks(holo);
                }
            };
            // The recheck is keyed by world name, which the hologram still reports while its world
            // object is null.
            CMIWorldListener.delayRecheck(holo.getWorldName(), u);
            return;
        }

        Map<CMIChunkReference, Set<CMIHologramBase_v2>> list = chunkHoloUpdateRange.computeIfAbsent(holo.getWorldName(), x -> new HashMap<CMIChunkReference, Set<CMIHologramBase_v2>>());

        for (CMIChunkReference chunk : holo.getUpdateArea().getChunks()) {
            Set<CMIHologramBase_v2> hls = list.computeIfAbsent(chunk, x -> new HashSet<CMIHologramBase_v2>());
            hls.add(holo);
        }
        chunkHoloUpdateRange.put(holo.getWorldName(), list);
    }

    /**
     * Mirrors recalculateUpdateChunks for the visibility area and index. Its world-load callback
     * simply runs this method again.
     */
    public void recalculateVisibilityChunks(CMIHologramBase_v2 holo) {

        if (holo.getWorld() == null) {

            UpdateOnWorldLoad u = new UpdateOnWorldLoad() {
                @Override
                public void update(World world) {
                    recalculateVisibilityChunks(holo);
                }
            };
            CMIWorldListener.delayRecheck(holo.getWorldName(), u);
            return;
        }

        Map<CMIChunkReference, Set<CMIHologramBase_v2>> list = chunkHoloVisibilityRange.computeIfAbsent(holo.getWorldName(), x -> new HashMap<CMIChunkReference, Set<CMIHologramBase_v2>>());

        for (CMIChunkReference chunk : holo.getVisibilityArea().getChunks()) {
            Set<CMIHologramBase_v2> hls = list.computeIfAbsent(chunk, x -> new HashSet<CMIHologramBase_v2>());
            hls.add(holo);
        }
        chunkHoloVisibilityRange.put(holo.getWorldName(), list);
    }

    /**
     * Lower-cases the input to match the registry keys, so "Spawn" and "spawn" find the same
     * hologram; null input yields null.
     */
    public CMIHologramBase_v2 getByName(String input) {
        if (input == null)
            return null;

        return holograms.get(input.toLowerCase());
    }

    @Deprecated
    public CMIHologramBase_v2 getByLoc(Location loc) {
        return getByUpdateRange(loc);
    }

    /**
     * Finds the hologram standing exactly at loc. Only holograms indexed in loc's chunk through
     * their update area are candidates, and a match needs the hologram location's toString to
     * equal loc's, so the coordinates and everything else in the string form must match exactly. A
     * point a fraction of a block away returns null, and when several share the spot the first one
     * iterated wins.
     */
    public CMIHologramBase_v2 getByUpdateRange(Location loc) {

        if (loc == null)
            return null;

        World w = loc.getWorld();
        if (w == null)
            return null;

        String wn = w.getName();
        if (wn == null)
            return null;

        CMIChunkReference ch = new CMIChunkReference(loc);

        if (!chunkHoloUpdateRange.containsKey(wn))
            return null;

        Map<CMIChunkReference, Set<CMIHologramBase_v2>> chunks = chunkHoloUpdateRange.get(wn);

        if (!chunks.containsKey(ch))
            return null;

        for (CMIHologramBase_v2 one : chunks.get(ch)) {
            if (one == null)
                continue;
            if (one.getLocation().toString().equals(loc.toString()))
                return one;
        }
        return null;
    }

    @Deprecated
    public CMIHologramBase_v2 getByLocExtra(Location loc) {
        return getByVisibilityRange(loc);
    }

    /**
     * Same exact-location lookup as getByUpdateRange, but through the visibility chunk index,
     * which can reach chunks the update area does not cover.
     */
    public CMIHologramBase_v2 getByVisibilityRange(Location loc) {

        if (loc == null)
            return null;

        World w = loc.getWorld();
        if (w == null)
            return null;

        String wn = w.getName();
        if (wn == null)
            return null;

        CMIChunkReference ch = new CMIChunkReference(loc);

        if (!chunkHoloVisibilityRange.containsKey(wn))
            return null;

        Map<CMIChunkReference, Set<CMIHologramBase_v2>> chunks = chunkHoloVisibilityRange.get(wn);

        if (!chunks.containsKey(ch))
            return null;

        for (CMIHologramBase_v2 one : chunks.get(ch)) {
            if (one == null)
                continue;
            if (one.getLocation().toString().equals(loc.toString()))
                return one;
        }
        return null;
    }

    @Deprecated
    public Set<CMIHologramBase_v2> getAllInRangeByLoc(Location loc) {
        return getAllByUpdateRange(loc);
    }

    /**
     * Filters in two stages: the chunk index narrows candidates to holograms whose update area
     * touches loc's chunk, then containsLoc keeps only those whose area actually contains loc. A
     * null location, world or world name, or no index entry for the world or chunk, gives an empty
     * set, never null.
     */
    public Set<CMIHologramBase_v2> getAllByUpdateRange(Location loc) {
        // A CopyOnWriteArraySet because updatePlayerPositionByUpdateRange stores this very set as
        // the player's update-range set, which is later added to and iterated from other calls.
        Set<CMIHologramBase_v2> toReturn = new CopyOnWriteArraySet<CMIHologramBase_v2>();
        if (loc == null)
            return toReturn;

        World w = loc.getWorld();
        if (w == null)
            return toReturn;

        String wn = w.getName();
        if (wn == null)
            return toReturn;

        CMIChunkReference ch = new CMIChunkReference(loc);

        if (!chunkHoloUpdateRange.containsKey(wn))
            return toReturn;

        Map<CMIChunkReference, Set<CMIHologramBase_v2>> chunks = chunkHoloUpdateRange.get(wn);

        Set<CMIHologramBase_v2> holos = chunks.get(ch);
        if (holos == null)
            return toReturn;

        // Copying the plain HashSet first means index changes made by other calls cannot disturb
        // this loop.
        for (CMIHologramBase_v2 one : new HashSet<CMIHologramBase_v2>(holos)) {
            if (one == null)
                continue;
            if (one.getUpdateArea().containsLoc(loc)) {
                toReturn.add(one);
            }
        }
        return toReturn;
    }

    @Deprecated
    public Set<CMIHologramBase_v2> getAllInRangeByLocExtra(Location loc) {
        return getAllByVisibilityRange(loc);
    }

    /**
     * Same two-stage filter as getAllByUpdateRange against the visibility index and visibility
     * area. The result is only a candidate list; updatePlayerPositionByVisibilityRange applies its
     * own distance test on top.
     */
    public Set<CMIHologramBase_v2> getAllByVisibilityRange(Location loc) {
        Set<CMIHologramBase_v2> toReturn = new CopyOnWriteArraySet<CMIHologramBase_v2>();

        if (loc == null)
            return toReturn;

        World w = loc.getWorld();
        if (w == null)
            return toReturn;

        String wn = w.getName();
        if (wn == null)
            return toReturn;

        CMIChunkReference ch = new CMIChunkReference(loc);

        if (!chunkHoloVisibilityRange.containsKey(wn))
            return toReturn;

        Map<CMIChunkReference, Set<CMIHologramBase_v2>> chunks = chunkHoloVisibilityRange.get(wn);

        Set<CMIHologramBase_v2> holos = chunks.get(ch);
        if (holos == null)
            return toReturn;

        for (CMIHologramBase_v2 one : new HashSet<CMIHologramBase_v2>(holos)) {
            if (one == null)
                continue;
            if (one.getVisibilityArea().containsLoc(loc)) {
                toReturn.add(one);
            }
        }
        return toReturn;
    }

    @Deprecated
    public void handleHoloUpdates(Player p, Location loc) {
        updatePlayerPositionByUpdateRange(p, loc);
    }

    /**
     * Compares the holograms whose update area now contains loc with the player's previous set.
     * Holograms no longer present go through removeFromUpdateRange, and new ones go through
     * addToUpdateRange once they pass the permission and option checks. It always finishes by
     * running the visibility-range pass for the same location, so callers need only this method.
     */
    public void updatePlayerPositionByUpdateRange(Player p, Location loc) {

        Set<CMIHologramBase_v2> found = playersInUpdateRange.get(p.getUniqueId());
        Set<CMIHologramBase_v2> nearby = getAllByUpdateRange(loc);

        Set<CMIHologramBase_v2> toLeave = new HashSet<CMIHologramBase_v2>();
        Set<CMIHologramBase_v2> toEnter = new HashSet<CMIHologramBase_v2>();

        if (found != null) {
            for (CMIHologramBase_v2 one : found) {
                if (!nearby.contains(one)) {
                    toLeave.add(one);
                }
            }

            for (CMIHologramBase_v2 one : nearby) {
                if (!found.contains(one)) {
                    toEnter.add(one);
                }
            }
        } else {
            // On the first call for this player, everything nearby counts as entering.
            toEnter.addAll(nearby);
        }

        // The new nearby set replaces the old one before the leave loop runs, so
        // removeFromUpdateRange edits the new set. The stored set therefore holds every nearby
        // hologram, including ones skipped below for permission or option; for those, only the
        // hologram side stays unregistered.
        playersInUpdateRange.put(p.getUniqueId(), nearby);

        for (CMIHologramBase_v2 one : toLeave) {
            removeFromUpdateRange(p.getUniqueId(), one);
        }

        // Without a loaded user no hologram is entered, although the leaving holograms have
        // already been handled above.
        CMIUser user = CMIUser.getUser(p);

        if (user != null) {

            boolean visibility = user.getOptionState(PlayerOption.visibleHolograms);

            for (CMIHologramBase_v2 one : toEnter) {

                // The net effect is to skip the hologram when it requires permission and the
                // player lacks the node built from its lower-cased name.
                if (one.getSettings().isRequiresPermission() && (!one.getSettings().isRequiresPermission() || !PermissionsManager.CMIPerm.hologram_$1.hasPermission(p, one.getName().toLowerCase()))) {
                    continue;
                }

                // The net effect is to skip the hologram when the player's visibleHolograms option
                // is off and the hologram is saved to file. Holograms not saved to file still
                // reach players who turned the option off.
                if (!visibility && (visibility || one.getSettings().isSaveToFile()))
                    continue;

                addToUpdateRange(p.getUniqueId(), one);
            }
        }

        updatePlayerPositionByVisibilityRange(p, loc);
    }

    @Deprecated
    public void handleHoloRangeUpdates(Player p, Location loc) {
        updatePlayerPositionByVisibilityRange(p, loc);
    }

    /**
     * Runs the same enter and leave comparison for showing holograms. The visibility chunk index
     * only supplies candidates. With useCorners set, entering needs the distance from loc to the
     * hologram location to be within its visibility range, and leaving needs it to exceed that
     * range. A hologram already shown is therefore kept after it drops out of the nearby set, as
     * long as the distance stays in range. Example with range 16: a distance of 15.9 keeps or
     * enters it, 16.1 makes it leave.
     */
    public void updatePlayerPositionByVisibilityRange(Player p, Location loc) {

        Set<CMIHologramBase_v2> found = playersInVisibilityRange.get(p.getUniqueId());
        Set<CMIHologramBase_v2> nearby = getAllByVisibilityRange(loc);
        // When set, visibility is decided by the distance to the hologram location
        boolean useCorners = true;
        Set<CMIHologramBase_v2> toLeave = new HashSet<CMIHologramBase_v2>();
        Set<CMIHologramBase_v2> toEnter = new HashSet<CMIHologramBase_v2>();

        if (found != null) {
            for (CMIHologramBase_v2 one : found) {
                if (useCorners) {
                    if (one.getLocation().distance(loc) > one.getSettings().getVisibilityRange()) {
                        toLeave.add(one);
                    }
                } else {
                    if (!nearby.contains(one)) {
                        toLeave.add(one);
                    }
                }
            }
            for (CMIHologramBase_v2 one : nearby) {
                if (useCorners) {
                    if (!found.contains(one))
                        if (one.getLocation().distance(loc) <= one.getSettings().getVisibilityRange()) {
                            toEnter.add(one);
                        }
                } else {
                    if (!found.contains(one)) {
                        toEnter.add(one);
                    }
                }
            }
        } else {
            if (useCorners) {
                for (CMIHologramBase_v2 one : nearby) {
                    if (one.getLocation().distance(loc) <= one.getSettings().getVisibilityRange()) {
                        toEnter.add(one);
                    }
                }
            } else {
                toEnter.addAll(nearby);
            }
        }

        for (CMIHologramBase_v2 one : toLeave) {
            removeFromVisibilityRange(p.getUniqueId(), one);
        }

        CMIUser user = CMIUser.getUser(p);
        if (user == null)
            return;

        boolean visibility = user.getOptionState(PlayerOption.visibleHolograms);

        for (CMIHologramBase_v2 one : toEnter) {

            // Same permission rule as the update-range pass, so a player without the node neither
            // receives updates nor sees the hologram.
            if (one.getSettings().isRequiresPermission() && (!one.getSettings().isRequiresPermission() || !PermissionsManager.CMIPerm.hologram_$1.hasPermission(p, one.getName().toLowerCase()))) {
                continue;
            }

            if (!visibility && (visibility || one.getSettings().isSaveToFile()))
                continue;

            // Adding here also requests a Show update for this player, so this call is what makes
            // the hologram appear; the returned future is not awaited.
            addToVisibilityRange(p.getUniqueId(), one);
        }
    }

    /**
     * Fallback defaults that hold until loadConfig reads the configured values.
     */
    private static int defaultViewRange = 8;
    private static int defaultUpdateRange = 8;
    private static int defaultUpdateIntervalTicks = 0;
    private static int defaultpageChangeIntervalTicks = 0;
    private static boolean defaultsPlaceUp = true;

    /**
     * Milliseconds between range checks, as returned by getHoloCheckInterval. loadConfig replaces
     * this initial value with the configured one, which defaults to 2000.
     */
    private int HoloRangeCheckInterval = 1000;

    /**
     * Reads the hologram section of the main config and registers an explanatory comment for each
     * key before reading it. The values are stored in the static defaults exposed by the getters
     * below, so they are shared by every instance.
     */
    public void loadConfig() {
        ConfigReader cfg = plugin.getConfigManager().getConfig();

        cfg.addComment("Holograms.CheckInterval",
                "Defines in milliseconds how often to check if player entered holograms trigger area",
                "Bigger numbers can help slightly lower server load",
                "This is not essential to keep in low numbers");

        HoloRangeCheckInterval = cfg.get("Holograms.CheckInterval", 2000);

        cfg.addComment("Holograms.Defaults.viewRange", "Default value for hologram view range",
                "This defines from how far holograms will appear for the player or when they will disapear");
        // Clamped to 1..128, so a configured 0 becomes 1 and 200 becomes 128.
        defaultViewRange = CMINumber.clamp(cfg.get("Holograms.Defaults.viewRange", 16), 1, 128);

        cfg.addComment("Holograms.Defaults.updateRange", "Default value for hologram update range",
                "This defines how close player should get for hologram to start updating its text",
                "Keep it at reasoble numbers as there is no point to update hologram across map");
        // Clamped to 0..128; unlike the view range, 0 is allowed here.
        defaultUpdateRange = CMINumber.clamp(cfg.get("Holograms.Defaults.updateRange", 8), 0, 128);

        cfg.addComment("Holograms.Defaults.Interval.Update", "Defines default update interval in ticks, 20 ticks = 1 second",
                "When value is set to 0 or lower, holograms will not be updated",
                "This only applies for holograms with dynamic contents");
        defaultUpdateIntervalTicks = cfg.get("Holograms.Defaults.Interval.Update", 0);
        defaultUpdateIntervalTicks = CMINumber.clamp(defaultUpdateIntervalTicks, 0, defaultUpdateIntervalTicks);

        cfg.addComment("Holograms.Defaults.pageChangeInterval", "Defines default page change interval in ticks",
                "When value is set to 0 or lower, pages will not be changed");
        defaultpageChangeIntervalTicks = cfg.get("Holograms.Defaults.pageChangeInterval", 0);
        defaultpageChangeIntervalTicks = CMINumber.clamp(defaultpageChangeIntervalTicks, 0, defaultpageChangeIntervalTicks);

        cfg.addComment("Holograms.Defaults.placeUp", "Defines if we should place lines up from starting position or down");
        defaultsPlaceUp = cfg.get("Holograms.Defaults.placeUp", true);

        // Created only for the side effects of its constructor
        CMIDisplay display = new CMIDisplay(null, null);
    }

    public static int getDefaultViewRange() {
        return defaultViewRange;
    }

    public static int getDefaultUpdateRange() {
        return defaultUpdateRange;
    }

    public static int getDefaultUpdateInterval() {
        return defaultUpdateIntervalTicks;
    }

    public static int getDefaultpageChangeInterval() {
        return defaultpageChangeIntervalTicks;
    }

    public static boolean isDefaultsPlaceUp() {
        return defaultsPlaceUp;
    }

    public int getHoloCheckInterval() {
        return HoloRangeCheckInterval;
    }

    /**
     * Name of the save file; load and saveHolograms both resolve it inside the Saves directory of
     * the plugin data folder.
     */
    private String fileName = "Holograms_v2.yml";

    /**
     * Flushes any pending save, hides every hologram at once, and reloads from file only after all
     * those hides finish. load then runs on whichever thread completes the last hide, or on the
     * caller's thread when the registry is empty.
     */
    public void reload() {
        stop();

        List<CompletableFuture<Void>> tasks = new ArrayList<>();
        for (CMIHologramBase_v2 one : holograms.values()) {
            tasks.add(one.instantHide());
        }

        CompletableFuture.allOf(tasks.toArray(new CompletableFuture[tasks.size()]))
            .thenRun(this::load);
    }

    /**
     * Rebuilds hologram state from the Saves file. The chunk and group indexes are cleared first
     * and rebuilt as each hologram is re-added. The name registry itself is not cleared, so a name
     * already registered as a CMIHologramDisplay is reset and reused rather than replaced. An
     * absent file is created empty and nothing is loaded, and an empty or unreadable YAML file
     * returns early, which also skips the load message and the player refresh.
     */
    public void load() {
        Long created = System.currentTimeMillis();

        if (!CMIModule.holograms.isEnabled())
            return;
        
        PacketHandler.clearFakeEntities();

        hologramsByGroup.clear();
        chunkHoloUpdateRange.clear();
        chunkHoloVisibilityRange.clear();

        // Called with the lower-case file name and the path inside Saves, so a file under the
        // lower-case name can be brought to the current location before it is read.
        plugin.safeRenameFile(fileName.toLowerCase(), "Saves" + File.separator + fileName);

        File f = new File(plugin.getDataFolder(), "Saves" + File.separator + fileName);
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
            }
            return;
        }

        try {
            new ConfigReader(f);
        } catch (Throwable e1) {
            e1.printStackTrace();
        }

        YamlConfiguration c = null;
        try {
            c = YamlConfiguration.loadConfiguration(f);
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        }

        if (c.getKeys(false).isEmpty()) {
            return;
        }

        // Each top-level key is a hologram name. Entries without a string Loc are skipped, as are
        // those whose location string fails to convert.
        for (String line : c.getKeys(false)) {
            if (!c.isString(line + ".Loc"))
                continue;
            try {

                CMILocation locat = plugin.getPlayerManager().convertStringToLocation(c.getString(line + ".Loc"));
                if (locat == null)
                    continue;
                boolean display = false;

                if (c.isBoolean(line + ".NewDisplay")) {
                    c.getBoolean(line + ".NewDisplay");
                }

                // If the name is registered to something other than a CMIHologramDisplay, a fresh
                // display is built while edit stays true, so addHologram later replaces the old
                // object and adds players right away.
                CMIHologramBase_v2 exists = plugin.getHologramManager_v2().getByName(line);

                CMIHologramDisplay holo = null;

                // When the name is already registered, addHologram is told to add players
                // immediately. New holograms get no players here and rely on the delayed refresh
                // at the end of load.
                boolean edit = exists != null;
                if (exists instanceof CMIHologramDisplay) {
                    holo = (CMIHologramDisplay) exists;
                } else {
                    holo = new CMIHologramDisplay(line, locat);
                }

                if (edit) {
                    holo.reset();
                }

                if (c.isBoolean(line + ".Enabled")) {
                    holo.setEnabled(c.getBoolean(line + ".Enabled"));
                }

                // Each settings group is read from its own section when present. Otherwise it is
                // assembled from older flat keys, many under an ND prefix, and any key of the
                // wrong type simply keeps the constructor default.
                if (c.isConfigurationSection(line + ".Interaction")) {
                    holo.setInteractionSettings(CMIHologramInteraction.deserialize(c.getConfigurationSection(line + ".Interaction").getValues(true)));
                } else {
                    CMIHologramInteraction interaction = new CMIHologramInteraction();

                    if (c.isBoolean(line + ".ShowParticles"))
                        interaction.setShowParticle(c.getBoolean(line + ".ShowParticles"));

                    if (c.isBoolean(line + ".HoverParticles.ShowHover"))
                        interaction.setShowHoverParticle(c.getBoolean(line + ".HoverParticles.ShowHover"));

                    if (c.isDouble(line + ".HoverParticles.Spacing"))
                        interaction.setParticleSpacing(c.getDouble(line + ".HoverParticles.Spacing"));

                    if (c.isInt(line + ".HoverParticles.Count"))
                        interaction.setParticleCount(c.getInt(line + ".HoverParticles.Count"));

                    if (c.isDouble(line + ".HoverParticles.ExtraHeight"))
                        interaction.getParticleDimensions().setY(c.getDouble(line + ".HoverParticles.ExtraHeight"));

                    if (c.isDouble(line + ".HoverParticles.ExtraWidth"))
                        interaction.getParticleDimensions().setX(c.getDouble(line + ".HoverParticles.ExtraWidth"));

                    if (c.isDouble(line + ".HoverParticles.OffsetX"))
                        interaction.getParticleOffset().setX(c.getDouble(line + ".HoverParticles.OffsetX"));

                    if (c.isDouble(line + ".HoverParticles.OffsetY"))
                        interaction.getParticleOffset().setY(c.getDouble(line + ".HoverParticles.OffsetY"));

                    if (c.isString(line + ".HoverParticles.Effect"))
                        interaction.setHoverEffect(CMIEffectManager.CMIParticle.get(c.getString(line + ".HoverParticles.Effect")));

                    if (c.isBoolean(line + ".Interactable"))
                        interaction.setInteractable(c.getBoolean(line + ".Interactable"));

                    if (c.isBoolean(line + ".NewMethod"))
                        interaction.setNewIneractionMethod(c.getBoolean(line + ".NewMethod"));

                    holo.setInteractionSettings(interaction);
                }

                if (c.isConfigurationSection(line + ".Page")) {
                    holo.setPageSettings(CMIHologramPageSettings.deserialize(c.getConfigurationSection(line + ".Page").getValues(true)));
                } else {
                    CMIHologramPageSettings page = new CMIHologramPageSettings();

                    if (c.isBoolean(line + ".ND.AutoPage"))
                        page.setAutoPagination(c.getBoolean(line + ".ND.AutoPage"));
                    if (c.isInt(line + ".ND.AutoPageOffset"))
                        page.setAutoPaginationOffset(c.getInt(line + ".ND.AutoPageOffset"));
                    holo.setPageSettings(page);
                }

                if (c.isConfigurationSection(line + ".Text")) {
                    holo.setTextSettings(CMIHologramTextSettings.deserialize(c.getConfigurationSection(line + ".Text").getValues(true)));
                } else {
                    CMIHologramTextSettings text = new CMIHologramTextSettings();

                    if (c.isDouble(line + ".Spacing"))
                        text.setSpacing(c.getDouble(line + ".Spacing"));
                    if (c.isBoolean(line + ".DownOrner"))
                        text.setDownOrder(c.getBoolean(line + ".DownOrner"));
                    if (c.isInt(line + ".Filler"))
                        text.setFillerAmount(c.getInt(line + ".Filler"));

                    if (c.isString(line + ".ND.Align"))
                        text.setTextAlignment(CMITextAlignment.getByName(c.getString(line + ".ND.Align")));
                    if (c.isInt(line + ".ND.TAlpha"))
                        text.setTextAlpha(c.getInt(line + ".ND.TAlpha"));
                    if (c.isInt(line + ".ND.BAlpha"))
                        text.setBackgroundAlpha(c.getInt(line + ".ND.BAlpha"));
                    if (c.isBoolean(line + ".ND.Shadow"))
                        text.setShadowed(c.getBoolean(line + ".ND.Shadow"));
                    if (c.isBoolean(line + ".ND.Double"))
                        text.setDoubleSided(c.getBoolean(line + ".ND.Double"));
                    if (c.isString(line + ".ND.BColor"))
                        text.setBackgroundColor(CMIChatColor.getColor(c.getString(line + ".ND.BColor")));
                    if (c.isInt(line + ".ND.LineW"))
                        text.setLineWidth(c.getInt(line + ".ND.LineW"));

                    if (c.isDouble(line + ".ND.ScaleW"))
                        text.getScale().setX(c.getDouble(line + ".ND.ScaleW"));
                    if (c.isDouble(line + ".ND.ScaleH"))
                        text.getScale().setY(c.getDouble(line + ".ND.ScaleH"));

                    holo.setTextSettings(text);
                }

                // Every hologram loaded from file is marked saveToFile, so saveHolograms writes it
                // back and the visibleHolograms option check applies to it.
                if (c.isConfigurationSection(line + ".Settings")) {
                    holo.setSettings(CMIHologramSettings.deserialize(c.getConfigurationSection(line + ".Settings").getValues(true)));
                    holo.getSettings().setSaveToFile(true);
                } else {
                    CMIHologramSettings settings = new CMIHologramSettings();
                    settings.setSaveToFile(true);

                    if (c.isString(line + ".Group"))
                        settings.setGroup(c.getString(line + ".Group"));

                    // In the flat layout, RangeExtra feeds the show range and Range feeds the
                    // update range.
                    if (c.isInt(line + ".RangeExtra"))
                        settings.setShowRange(c.getInt(line + ".RangeExtra"));
                    if (c.isInt(line + ".Range"))
                        settings.setUpdateRange(c.getInt(line + ".Range"));
                    if (c.isBoolean(line + ".RequiresPermission"))
                        settings.setPermissionRequirement(c.getBoolean(line + ".RequiresPermission"));

                    if (c.isString(line + ".ND.Bill"))
                        settings.setBillboard(CMIBillboard.getByName(c.getString(line + ".ND.Bill")));
                    if (c.isInt(line + ".ND.SL"))
                        settings.setSkyLevel(c.getInt(line + ".ND.SL"));
                    if (c.isInt(line + ".ND.BL"))
                        settings.setBlockLevel(c.getInt(line + ".ND.BL"));
                    if (c.isInt(line + ".ND.Yaw"))
                        settings.setYaw(c.getInt(line + ".ND.Yaw"));
                    if (c.isInt(line + ".ND.Pitch"))
                        settings.setPitch(c.getInt(line + ".ND.Pitch"));

                    holo.setSettings(settings);
                }

                if (c.isConfigurationSection(line + ".Icon")) {
                    holo.setIconSettings(CMIHologramIconSettings.deserialize(c.getConfigurationSection(line + ".Icon").getValues(true)));
                } else {
                    CMIHologramIconSettings icon = new CMIHologramIconSettings();

                    if (c.isString(line + ".ND.IBill"))
                        icon.setBillboard(CMIBillboard.getByName(c.getString(line + ".ND.IBill")));
                    if (c.isDouble(line + ".ND.IScale"))
                        icon.setScale(c.getDouble(line + ".ND.IScale"));
                    if (c.isInt(line + ".ND.IPitch"))
                        icon.setPitch(c.getInt(line + ".ND.IPitch"));
                    if (c.isInt(line + ".ND.IYaw"))
                        icon.setYaw(c.getInt(line + ".ND.IYaw"));
                    if (c.isDouble(line + ".ND.IXOff"))
                        icon.setOffset(new CMIVector3D((float) c.getDouble(line + ".ND.IXOff"), 0, 0));
                    // When both flat offset keys exist, IOff wins because it is applied after
                    // IXOff, and IXOff only ever sets the X component.
                    if (c.isString(line + ".ND.IOff"))
                        icon.setOffset(CMIVector3D.fromString(c.getString(line + ".ND.IOff")));
                    if (c.isDouble(line + ".SpacingIcon"))
                        icon.setSpacing(c.getDouble(line + ".SpacingIcon"));
                    holo.setIconSettings(icon);
                }

                if (c.isConfigurationSection(line + ".Animation"))
                    holo.setAnimationSettings(CMIHologramAnimationSettings.deserialize(c.getConfigurationSection(line + ".Animation").getValues(true)));

                if (c.isConfigurationSection(line + ".Board"))
                    holo.setBoardSettings(CMIHologramBoardSettings.deserialize(c.getConfigurationSection(line + ".Board").getValues(true)));

                if (c.isList(line + ".Commands"))
                    holo.setCommands(c.getStringList(line + ".Commands"));

                // A hologram with no Lines list gets an empty line list, rather than keeping the
                // earlier lines of a reused hologram.
                List<String> text = new ArrayList<>();
                if (c.isList(line + ".Lines"))
                    text = c.getStringList(line + ".Lines");
                holo.setLines(text);

                // recalculate defaults to true here, so each hologram's chunk records are rebuilt
                // into the freshly cleared indexes.
                addHologram(holo, edit);

            } catch (Throwable e) {
                e.printStackTrace();
            }

        }
        // The reported count is the whole registry, including any hologram that was registered
        // before and is not in the file.
        plugin.loadMessage(holograms.size(), "holograms", System.currentTimeMillis() - created);

        // Three ticks after loading, every online player's position runs through the update-range
        // pass, which also runs the visibility pass, so newly created holograms appear without
        // anyone having to move.
        CMIScheduler.runTaskLater(plugin, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                updatePlayerPositionByUpdateRange(player, player.getLocation());
            }
        }, 3L);
    }

    /**
     * Non-null while a debounced save is pending; stop uses it to flush that save early.
     */
    private CMITask saveScheduler = null;

    /**
     * Debounces saving. The first call schedules saveHolograms 60 ticks later, about three seconds
     * at 20 ticks per second, and later calls are ignored until it runs, so a burst of edits
     * produces a single write.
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
     * Rewrites the Saves file from the in-memory registry. Every top-level key is cleared first,
     * then each hologram marked saveToFile is written under its name, so holograms removed in
     * memory or not persistent drop out of the file. If the file does not exist, it is created
     * empty and nothing is written until the next save.
     */
    private void saveHolograms() {
        if (!CMIModule.holograms.isEnabled())
            return;

        File f = new File(plugin.getDataFolder(), "Saves" + File.separator + fileName);
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }

        ConfigReader c = null;
        try {
            c = new ConfigReader(f);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        if (c == null)
            return;

        for (Entry<String, Object> one : c.getC().getValues(false).entrySet()) {
            c.getC().set(one.getKey(), null);
        }

        for (Entry<String, CMIHologramBase_v2> one : holograms.entrySet()) {

            CMIHologramBase_v2 h = one.getValue();
            if (!h.getSettings().isSaveToFile())
                continue;

            // Only CMIHologramDisplay holograms get the NewDisplay marker and the animation and
            // board sections.
            boolean saveDisplay = h instanceof CMIHologramDisplay;

            // Dots act as path separators in Bukkit configuration paths, so a name like
            // "spawn.top" is stored under the key "spawn_top" instead of as a nested section.
            String name = h.getName().replace(".", "_");

            c.get(name + ".Loc", plugin.getPlayerManager().convertLocToStringShort(h.getLocation()));
            // Enabled is given as false only for a disabled hologram, while an enabled one passes
            // null; Commands likewise pass null when the list is empty.
            c.get(name + ".Enabled", h.isEnabled() ? null : false);
            c.get(name + ".Settings", h.getSettings().serialize());

            c.get(name + ".Icon", h.getIconSettings().serialize());
            c.get(name + ".Text", h.getTextSettings().serialize());
            c.get(name + ".Page", h.getPageSettings().serialize());
            c.get(name + ".Interaction", h.getInteractionSettings().serialize());

            c.get(name + ".NewDisplay", saveDisplay ? true : null);

            if (saveDisplay) {
                c.get(name + ".Animation", h.getAnimationSettings().serialize());
                c.get(name + ".Board", h.getBoardSettings().serialize());
            }

            c.get(name + ".Commands", h.getCommands().isEmpty() ? null : h.getCommands());

            c.get(name + ".Lines", h.getLines());
        }

        c.save();
    }

    @Deprecated
    public void removeLastHologramInRange(UUID uuid) {
        removePlayerFromHologramUpdates(uuid);
    }

    /**
     * Drops the player from every hologram tracked for them in either range map. The two sets are
     * merged, the player's UUID is removed from each hologram's own sets, each hologram is hidden
     * from them, and their hover data's fake info is cleared. A player with neither set returns
     * early, which also skips the hover reset.
     */
    public void removePlayerFromHologramUpdates(UUID uuid) {
        Set<CMIHologramBase_v2> update = playersInUpdateRange.remove(uuid);
        Set<CMIHologramBase_v2> vis = playersInVisibilityRange.remove(uuid);
        if (vis != null) {
            if (update == null)
                update = vis;
            else
                update.addAll(vis);
        }
        if (update == null)
            return;

        for (CMIHologramBase_v2 last : update) {

            Set<UUID> visibilityRange = last.getPlayersFromVisibilityRange();
            if (visibilityRange != null) {
                visibilityRange.remove(uuid);
            }

            Set<UUID> updateRange = last.getPlayersFromUpdateRange();
            if (updateRange != null) {
                updateRange.remove(uuid);
            }

            last.hide(uuid);
        }
        CMIHologramHoverData.getData(uuid).setFakeInfo(null);
    }

    @Deprecated
    public void hideHoloForAllPlayers(CMIHologramBase_v2 hologram) {
        hide(hologram);
    }

    /**
     * Hides the hologram from each player in its visibility set and completes once all of those
     * hides have; with no such players it returns an already completed future. The players are
     * collected before returning, so clearing the hologram's sets afterwards does not change who
     * gets hidden.
     */
    public CompletableFuture<Void> hide(CMIHologramBase_v2 hologram) {
        Set<UUID> players = hologram.getPlayersFromVisibilityRange();
        if (players == null || players.isEmpty())
            return CompletableFuture.completedFuture(null);

        return CompletableFuture
            .allOf(players.stream().map(hologram::hide)
                .collect(Collectors.toList())
                .toArray(new CompletableFuture[0]));
    }

    @Deprecated
    public void resetHoloForAllPlayers(CMIHologramBase_v2 hologram) {
        reset(hologram);
    }

    /**
     * Hides the hologram from its viewers and, once that finishes, re-adds every player in the
     * update area with a full update, which requests Text, Show and ShowIcon.
     */
    public CompletableFuture<Void> reset(CMIHologramBase_v2 hologram) {
        return hide(hologram).thenRun(() -> addPlayersByUpdateRange(hologram, true));
    }

    /**
     * Registers on the hologram every online player who stands in its update area and passes the
     * permission check, and refreshes each one's packet-listener state. With update set, each
     * player gets Text, Show and ShowIcon requested, and the returned future completes once all of
     * those do; otherwise the future is already complete. This class's own per-player maps are not
     * touched here.
     */
    public CompletableFuture<Void> addPlayersByUpdateRange(CMIHologramBase_v2 hologram, boolean update) {
        List<CompletableFuture<Void>> tasks = new ArrayList<>();
        for (Player one : Bukkit.getOnlinePlayers()) {
            if (!hologram.getUpdateArea().containsLoc(one.getLocation()))
                continue;
            if (hologram.getSettings().isRequiresPermission() && !PermissionsManager.CMIPerm.hologram_$1.hasPermission(one, 5000L, hologram.getName().toLowerCase()))
                continue;

            hologram.addPlayerToUpdateRange(one.getUniqueId());

            recheckInteractableHolograms(one);

            if (update) {
                CompletableFuture<Void> future = hologram.requestUpdate(one.getUniqueId(), CMIHologramUpdateType.Text, CMIHologramUpdateType.Show,
                    CMIHologramUpdateType.ShowIcon);
                tasks.add(future);
            }
        }
        // Runs even when no player matched, so the hologram's taskers are rechecked after every
        // call.
        hologram.recheckTaskers();

        if (tasks.isEmpty())
            return CompletableFuture.completedFuture(null);

        return CompletableFuture.allOf(tasks.toArray(new CompletableFuture[0]));
    }

    /**
     * Visibility-area counterpart of addPlayersByUpdateRange: it needs no packet-listener recheck
     * and requests only Show.
     */
    public CompletableFuture<Void> addPlayersByVisibilityRange(CMIHologramBase_v2 hologram, boolean update) {
        List<CompletableFuture<Void>> tasks = new ArrayList<>();
        for (Player one : Bukkit.getOnlinePlayers()) {
            if (!hologram.getVisibilityArea().containsLoc(one.getLocation()))
                continue;
            if (hologram.getSettings().isRequiresPermission() && !PermissionsManager.CMIPerm.hologram_$1.hasPermission(one, 5000L, hologram.getName().toLowerCase()))
                continue;

            hologram.addPlayerToVisibilityRange(one.getUniqueId());

            if (update) {
                CompletableFuture<Void> future = hologram.requestUpdate(one.getUniqueId(), CMIHologramUpdateType.Show);
                tasks.add(future);
            }
        }
        hologram.recheckTaskers();

        if (tasks.isEmpty())
            return CompletableFuture.completedFuture(null);

        return CompletableFuture.allOf(tasks.toArray(new CompletableFuture[0]));
    }

    /**
     * Returns the live registry map, so changes made by callers affect lookups directly, and keys
     * must stay lower-cased names.
     */
    public HashMap<String, CMIHologramBase_v2> getHolograms() {
        return holograms;
    }

    /**
     * Orders holograms for listing near loc. Persistent holograms in loc's world are sorted by the
     * squared distance from loc to the middle of their visibility area, truncated to an int;
     * holograms in other worlds follow unsorted, persistent or not. Non-persistent holograms in
     * loc's world and holograms whose world is not loaded are left out. Example: a middle point
     * 3.5 blocks away sorts by 12. loc must carry a world.
     */
    public List<CMIHologramBase_v2> getHologramsByDistance(Location loc) {

        HashMap<CMIHologramBase_v2, Integer> toSort = new HashMap<CMIHologramBase_v2, Integer>();
        List<CMIHologramBase_v2> out = new ArrayList<>();

        for (Entry<String, CMIHologramBase_v2> one : holograms.entrySet()) {
            if (one.getValue().getWorld() == null)
                continue;

            if (!loc.getWorld().equals(one.getValue().getWorld())) {
                out.add(one.getValue());
                continue;
            }

            if (!one.getValue().getSettings().isSaveToFile())
                continue;

            toSort.put(one.getValue(), (int) CMI.getInstance().getUtilManager().getDistanceSquared(one.getValue().getVisibilityArea().getMiddlePoint(), loc.toVector()));
        }

        // The result order is the iteration order of the map the sorter returns.
        HashMap<CMIHologramBase_v2, Integer> sorted = plugin.getSortingManager().sortByValueObject(toSort);

        List<CMIHologramBase_v2> result = new ArrayList<>();

        for (Entry<CMIHologramBase_v2, Integer> one : sorted.entrySet()) {
            result.add(one.getKey());
        }

        if (!out.isEmpty())
            result.addAll(out);

        return result;
    }

    /**
     * Unregisters a hologram completely: its name, group, viewers, chunk records and per-player
     * entries. It then disables the hologram and empties its own player sets, and a persistent one
     * schedules a save so it drops out of the file. The hide is not awaited.
     */
    public void removeHolo(CMIHologramBase_v2 hologram) {

        if (hologram == null)
            return;

        holograms.remove(hologram.getName().toLowerCase());

        // Passing null also clears the group stored in the hologram's settings.
        updateHologramGroup(hologram, null);

        hide(hologram);

        // Runs before anything changes the hologram's areas, so the same chunks it was indexed
        // under are cleaned.
        removeChunkRecords(hologram);

        for (Entry<UUID, Set<CMIHologramBase_v2>> nearby : playersInUpdateRange.entrySet()) {
            nearby.getValue().remove(hologram);
        }

        for (Entry<UUID, Set<CMIHologramBase_v2>> nearby : playersInVisibilityRange.entrySet()) {
            nearby.getValue().remove(hologram);
        }

        hologram.disable();

        hologram.getPlayersFromUpdateRange().clear();
        hologram.getPlayersFromVisibilityRange().clear();

        if (hologram.getSettings().isSaveToFile())
            this.save();
    }

    /**
     * True only when the player's update-range set exists and holds at least one hologram.
     */
    public boolean isNearHolo(UUID u) {
        Set<CMIHologramBase_v2> found = playersInUpdateRange.get(u);
        if (found != null && !found.isEmpty()) {
            return true;
        }
        return false;
    }

    public boolean recheckInteractableHolograms(UUID u) {
        return recheckInteractableHolograms(CMIUser.getOnlinePlayer(u));
    };

    /**
     * Keeps packet-injector registration in line with whether any hologram in the player's update
     * set is interactable. If interactable and already registered, or neither, nothing changes.
     * Otherwise the injector change is scheduled as a task while the set is updated at once, so a
     * second call before the task runs sees the new state and schedules nothing. Exceptions are
     * swallowed, and the result is false only for a null player.
     */
    public boolean recheckInteractableHolograms(Player p) {
        if (p == null)
            return false;
        // With nothing in the update range, nothing counts as interactable.
        Set<CMIHologramBase_v2> found = playersInUpdateRange.get(p.getUniqueId());
        if (found == null)
            found = new HashSet<CMIHologramBase_v2>();

        boolean isInteractable = false;
        for (CMIHologramBase_v2 h : found) {
            if (h.getInteractionSettings().isInteractable()) {
                isInteractable = true;
                break;
            }
        }

        if ((isInteractable && inPacketListener.contains(p.getUniqueId())) || (!isInteractable && !inPacketListener.contains(p.getUniqueId())))
            return true;

        try {
            if (!isInteractable) {
                CMIScheduler.runTask(plugin, () -> plugin.getPacketInjector().removePlayer(p));
                inPacketListener.remove(p.getUniqueId());
            } else {
                CMIScheduler.runTask(plugin, () -> plugin.getPacketInjector().addPlayer(p));
                inPacketListener.add(p.getUniqueId());
            }
        } catch (Exception | Error e) {
        }

        return true;
    }

    @Deprecated
    public void addNearHolo(UUID u, CMIHologramBase_v2 holo) {
        addToUpdateRange(u, holo);
    }

    /**
     * Records the hologram for the player and the player on the hologram, creating the player's
     * set if needed, then rechecks the packet listener because the new hologram may be
     * interactable. No update is requested for the player here.
     */
    public void addToUpdateRange(UUID u, CMIHologramBase_v2 holo) {
        Set<CMIHologramBase_v2> found = playersInUpdateRange.get(u);
        if (found == null)
            found = new CopyOnWriteArraySet<CMIHologramBase_v2>();

        holo.addPlayerToUpdateRange(u);

        found.add(holo);

        playersInUpdateRange.put(u, found);

        recheckInteractableHolograms(u);
    }

    @Deprecated
    public void removeNearHolo(UUID u, CMIHologramBase_v2 hid) {
        removeFromUpdateRange(u, hid);
    }

    /**
     * Reverse of addToUpdateRange. A player with no update set is left alone, and the hologram
     * side is not called either; otherwise the listener recheck runs before the set is stored
     * back.
     */
    public void removeFromUpdateRange(UUID u, CMIHologramBase_v2 holo) {
        Set<CMIHologramBase_v2> found = playersInUpdateRange.get(u);
        if (found == null)
            return;

        holo.removePlayerFromUpdateRange(u);

        found.remove(holo);

        recheckInteractableHolograms(CMIUser.getOnlinePlayer(u));

        playersInUpdateRange.put(u, found);
    }

    @Deprecated
    public void addNearHoloExtra(UUID u, CMIHologramBase_v2 holo) {
        addToVisibilityRange(u, holo);
    }

    /**
     * Records both sides, creating the player's set if needed, then requests a Show update and
     * returns that future.
     */
    public CompletableFuture<Void> addToVisibilityRange(UUID u, CMIHologramBase_v2 holo) {
        Set<CMIHologramBase_v2> found = playersInVisibilityRange.get(u);
        if (found == null) {
            found = new CopyOnWriteArraySet<CMIHologramBase_v2>();
        }

        found.add(holo);

        holo.addPlayerToVisibilityRange(u);

        playersInVisibilityRange.put(u, found);

        return holo.requestUpdate(u, CMIHologramUpdateType.Show);
    }

    @Deprecated
    public void removeNearHoloExtra(UUID u, CMIHologramBase_v2 hid) {
        removeFromVisibilityRange(u, hid);
    }

    /**
     * A player with no visibility set gets a completed future without the hologram being called.
     * Otherwise the returned future is the hologram's own removal future.
     */
    public CompletableFuture<Void> removeFromVisibilityRange(UUID u, CMIHologramBase_v2 holo) {
        Set<CMIHologramBase_v2> found = playersInVisibilityRange.get(u);
        if (found == null)
            return CompletableFuture.completedFuture(null);

        found.remove(holo);
        playersInVisibilityRange.put(u, found);

        return holo.removePlayerFromVisibilityRange(u);
    }

    public void openGui(Player player, CMIHologramBase_v2 holo) {
        HologramGUIEditor_v2.openGui(player, holo);
    }

    /**
     * Hides each hologram from its viewers without awaiting. The per-player range maps are
     * unchanged, so the position passes will not enter those holograms again while players stay
     * recorded for them.
     */
    public void hideAllHolograms() {
        for (Entry<String, CMIHologramBase_v2> one : holograms.entrySet()) {
            hide(one.getValue());
        }
    }

    @Nullable
    public Set<CMIHologramBase_v2> getPlayerActiveHolograms(UUID uuid) {
        return playersInUpdateRange.get(uuid);
    }

    @Nullable
    public Set<CMIHologramBase_v2> getPlayerVisibleHolograms(UUID uuid) {
        return playersInVisibilityRange.get(uuid);
    }

    /**
     * Moves the hologram from its current group set to newGroup, matching both lower-cased, and
     * deletes the old group's entry once it is empty. The settings are updated too, so this is the
     * way to change a group while keeping the index consistent; passing null leaves the hologram
     * ungrouped.
     */
    public void updateHologramGroup(CMIHologramBase_v2 hologram, String newGroup) {
        if (hologram.getSettings().getGroup() != null) {
            Set<CMIHologramBase_v2> ph = hologramsByGroup.get(hologram.getSettings().getGroup().toLowerCase());
            if (ph != null) {
                ph.remove(hologram);
                if (ph.isEmpty())
                    hologramsByGroup.remove(hologram.getSettings().getGroup().toLowerCase());
            }
        }
        hologram.getSettings().setGroup(newGroup);
        if (newGroup != null) {
            hologramsByGroup.computeIfAbsent(newGroup.toLowerCase(), c -> new HashSet<>()).add(hologram);
        }
    }

    /**
     * Returns a copy, so callers can iterate it while the group methods below move holograms or
     * edit groups.
     */
    public Set<CMIHologramBase_v2> getHologramsByGroup(String group) {
        if (group == null)
            return new HashSet<>();
        return new HashSet<>(hologramsByGroup.getOrDefault(group.toLowerCase(), new HashSet<>()));
    }

    /**
     * Averages the positions of the holograms in the same world as the first one the set yields,
     * skipping any in another world or with no world. Example: (0,64,0) and (10,70,0) give
     * (5,67,0). Because set iteration order picks the anchor, the world used for a group spread
     * across worlds is not fixed. An empty set, an anchor without a world, or no counted hologram
     * gives an empty Optional.
     */
    public Optional<Location> getCenterLocation(Set<CMIHologramBase_v2> holoSet) {
        if (holoSet.isEmpty())
            return Optional.empty();

        Location anchor = holoSet.iterator().next().getLocation();
        if (anchor == null || anchor.getWorld() == null)
            return Optional.empty();

        String worldName = anchor.getWorld().getName();

        double sumX = 0.0, sumY = 0.0, sumZ = 0.0;
        int count = 0;

        for (CMIHologramBase_v2 holo : holoSet) {
            Location loc = holo.getLocation();
            if (loc == null || loc.getWorld() == null)
                continue;
            if (!loc.getWorld().getName().equals(worldName))
                continue;

            sumX += loc.getX();
            sumY += loc.getY();
            sumZ += loc.getZ();
            count++;
        }

        if (count == 0)
            return Optional.empty();

        Location center = new Location(
            anchor.getWorld(),
            sumX / count,
            sumY / count,
            sumZ / count
        );

        return Optional.of(center);
    }

    /**
     * Same center as getCenterLocation, but returned as null instead of an empty Optional.
     */
    public Location getCenterOfGroup(String group) {
        Set<CMIHologramBase_v2> holoSet = getHologramsByGroup(group);
        if (holoSet.isEmpty())
            return null;

        Optional<Location> centerOpt = getCenterLocation(holoSet);
        if (!centerOpt.isPresent())
            return null;

        return centerOpt.get();
    }

    /**
     * Moves the group so that its center lands on change, while each hologram keeps its offset
     * from that center. Example: with center (5,67,0), a hologram at (0,64,0) has offset
     * (-5,-3,0), so a change point of (100,70,100) puts it at (95,67,100). Each hologram is reset,
     * which hides and re-shows it, and then one save is scheduled.
     */
    public void relocateHologramGroup(Location change, String group) {
        Set<CMIHologramBase_v2> holoSet = getHologramsByGroup(group);
        if (holoSet.isEmpty())
            return;

        Optional<Location> centerOpt = getCenterLocation(holoSet);
        if (!centerOpt.isPresent())
            return;

        // The center is computed once before any hologram moves, so moving earlier members does
        // not shift the reference for later ones.
        Vector center = centerOpt.get().toVector();

        for (CMIHologramBase_v2 holo : holoSet) {
            Vector relative = holo.getLocation().toVector().subtract(center);
            Location newLoc = change.clone();
            newLoc.add(relative);
            holo.setLocation(newLoc);
            reset(holo);
        }

        save();
    }

    /**
     * Adds v to each hologram's location by changing the Location object getLocation returns
     * before handing it back, then requests a full update instead of a reset.
     */
    public void shiftHologramGroup(Vector v, String group) {
        Set<CMIHologramBase_v2> holoSet = getHologramsByGroup(group);
        if (holoSet.isEmpty())
            return;

        for (CMIHologramBase_v2 holo : holoSet) {
            Location loc = holo.getLocation();
            loc.add(v);
            holo.setLocation(loc);
            holo.requestFullUpdate();
        }

        save();
    }

    /**
     * Rotates the group about center: first a yaw rotation in the X-Z plane, then a pitch rotation
     * in the Y-Z plane. Each hologram's yaw and pitch settings turn by the same amounts, wrapped
     * into 0..359. A hologram exactly at center only turns in place.
     */
    public void rotateHologramGroup(int changeYaw, int changePitch, String group, Location center) {
        Set<CMIHologramBase_v2> holoSet = getHologramsByGroup(group);
        if (holoSet.isEmpty())
            return;

        double yawRad = Math.toRadians(changeYaw);
        double pitchRad = Math.toRadians(changePitch);

        double cosYaw = Math.cos(yawRad);
        double sinYaw = Math.sin(yawRad);
        double cosPitch = Math.cos(pitchRad);
        double sinPitch = Math.sin(pitchRad);

        for (CMIHologramBase_v2 holo : holoSet) {
            Location loc = holo.getLocation();
            Vector relative = loc.toVector().subtract(center.toVector());

            if (relative.lengthSquared() == 0) {
                // Adding 360 before the modulo keeps the result non-negative for changes down to
                // -360: yaw 10 with -30 gives (10-30+360)%360 = 340, and yaw 350 with +20 gives
                // 10.
                holo.getSettings().setYaw((holo.getSettings().getYaw() + changeYaw + 360) % 360);
                holo.getSettings().setPitch((holo.getSettings().getPitch() + changePitch + 360) % 360);
                holo.requestFullUpdate();
                continue;
            }

            // A plain 2D rotation. With changeYaw 90, cos is 0 and sin is 1, so an offset of
            // (1,0,0) becomes (0,0,1) and (0,0,1) becomes (-1,0,0).
            double x = relative.getX() * cosYaw - relative.getZ() * sinYaw;
            double z = relative.getX() * sinYaw + relative.getZ() * cosYaw;
            relative.setX(x).setZ(z);

            // Here x holds the new Y value, and the rotation uses the Z already changed by the yaw
            // step, so the order matters: swapping the two steps gives a different position for
            // nonzero angles.
            x = relative.getY() * cosPitch - relative.getZ() * sinPitch;
            z = relative.getY() * sinPitch + relative.getZ() * cosPitch;
            relative.setY(x).setZ(z);

            Location newLoc = center.clone().add(relative);
            holo.setLocation(newLoc);

            holo.getSettings().setYaw((holo.getSettings().getYaw() + changeYaw + 360) % 360);
            holo.getSettings().setPitch((holo.getSettings().getPitch() + changePitch + 360) % 360);

            holo.requestFullUpdate();
        }

        save();
    }

    /**
     * Same X-Z rotation and yaw wrapping as rotateHologramGroup, without the pitch step; a
     * hologram exactly at center only turns.
     */
    public void rotateHologramYawGroup(int changeYaw, String group, Location center) {
        Set<CMIHologramBase_v2> holoSet = getHologramsByGroup(group);
        if (holoSet.isEmpty())
            return;

        for (CMIHologramBase_v2 holo : holoSet) {
            Location loc = holo.getLocation();
            Vector relative = loc.toVector().subtract(center.toVector());
            if (relative.lengthSquared() == 0) {
                holo.getSettings().setYaw((holo.getSettings().getYaw() + changeYaw + 360) % 360);
                holo.requestFullUpdate();
                continue;
            }

            double rad = Math.toRadians(changeYaw);
            double cos = Math.cos(rad);
            double sin = Math.sin(rad);

            double x = relative.getX() * cos - relative.getZ() * sin;
            double z = relative.getX() * sin + relative.getZ() * cos;
            relative.setX(x).setZ(z);

            Location newLoc = center.clone().add(relative);
            holo.setLocation(newLoc);

            holo.getSettings().setYaw((holo.getSettings().getYaw() + changeYaw + 360) % 360);

            holo.requestFullUpdate();
        }

        save();
    }

    /**
     * Finds which visible hologram the player is aiming at. It clears the player's previous aim
     * record, runs the hover check on each hologram in the visibility set, and after all checks
     * finish reads the aim record they left. A null UUID or no visible set completes with null,
     * and an error while reading the result is printed and also gives null.
     */
    public CompletableFuture<CMIHologramBase_v2> getLookingAtHologram(UUID u) {
        if (u == null)
            return CompletableFuture.completedFuture(null);

        CMIAiming_v2.removeAimAt(u);

        Set<CMIHologramBase_v2> visibleHolograms = getPlayerVisibleHolograms(u);
        if (visibleHolograms == null)
            return CompletableFuture.completedFuture(null);

        List<CompletableFuture<Void>> tasks = new ArrayList<>();
        for (CMIHologramBase_v2 check : visibleHolograms) {
            tasks.add(check.getHoverModule().checkHoverPosition(u, true));
        }

        return CompletableFuture.allOf(tasks.toArray(new CompletableFuture[0])).thenApply((v) -> {
            try {
                CMIAiming_v2 aimedAt = CMIAiming_v2.getAimAt(u);
                return aimedAt != null ? aimedAt.getAimAt() : null;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return null;
        });
    }

}
