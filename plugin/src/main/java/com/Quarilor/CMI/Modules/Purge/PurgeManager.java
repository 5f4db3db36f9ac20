/*
 * Deletes per-player files from each loaded world's folder for players who are offline and, when
 * asked, have been inactive for more than a set number of days. Settings are read once, in the
 * constructor, and three flags decide which kinds of file (playerdata, stats, advancements) may be
 * removed. The single-player methods run on the calling thread and share mayPurge. initialize
 * scans every playerdata folder on an asynchronous task, and the running flag keeps a second scan
 * from starting and can stop the current one.
 */
package com.Quarilor.CMI.Modules.Purge;

import com.Quarilor.CMI.CMI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;

/**
 * Removes the saved data (playerdata, stats and advancements files in the world folders) of
 * players who have not played for the set number of days. Settings in Settings/Purge.yml.
 */
public class PurgeManager {

    private static final String fileName = "Purge.yml";

    private final CMI plugin;
    /** Cleared to stop a purge in progress. */
    public volatile boolean running = false;
    private boolean cleanOnStart = false;
    /**
     * Turned into milliseconds as days times 86,400,000, so 90 days puts the cut-off 7,776,000,000
     * ms before now.
     */
    private int inactiveDays = 90;
    private boolean playerDataEnabled = true;
    private boolean playerStatsEnabled = true;
    private boolean advancementsEnabled = true;

    public PurgeManager(CMI plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    /**
     * Each value is read with its default, and each key is given its comment, before the file is
     * saved.
     */
    private void loadConfig() {
        ConfigReader c = new ConfigReader(plugin, "Settings" + File.separator + fileName);
        c.addComment("CleanOnStart", "Remove old player data when the server starts");
        cleanOnStart = c.get("CleanOnStart", false);
        c.addComment("InactiveDays", "Data of players who have not played for this many days is removed");
        inactiveDays = c.get("InactiveDays", 90);
        c.addComment("PlayerData", "Whether a player's data file (playerdata in the world folders) may be removed");
        playerDataEnabled = c.get("PlayerData", true);
        c.addComment("PlayerStats", "Whether a player's statistics file (stats in the world folders) may be removed");
        playerStatsEnabled = c.get("PlayerStats", true);
        c.addComment("Advancements", "Whether a player's advancements file (advancements in the world folders) may be removed");
        advancementsEnabled = c.get("Advancements", true);
        c.save();
    }

    public boolean isCleanOnStart() {
        return cleanOnStart;
    }

    public boolean isPlayerDataEnabled() {
        return playerDataEnabled;
    }

    public boolean isPlayerStatsEnabled() {
        return playerStatsEnabled;
    }

    /**
     * Removes the player's data files (playerdata/UUID.dat and .dat_old) from every world folder,
     * when that removal is enabled; with onlyInactive, only for a player inactive for the set days.
     * True when a file was removed.
     */
    public boolean purgePlayerDataFiles(UUID uuid, boolean onlyInactive) {
        // Both checks come first, so when the kind is disabled or the player may not be purged, no
        // file is touched.
        if (!playerDataEnabled || !mayPurge(uuid, onlyInactive))
            return false;
        boolean removed = false;
        for (World one : Bukkit.getWorlds()) {
            File data = new File(one.getWorldFolder(), "playerdata");
            // The non-short-circuit | still runs delete in every world after one succeeds. The
            // result is true if any .dat file was removed; the .dat_old backup is removed too but
            // does not count.
            removed = new File(data, uuid + ".dat").delete() | removed;
            new File(data, uuid + ".dat_old").delete();
        }
        return removed;
    }

    /** As purgePlayerDataFiles, for the statistics files (stats/UUID.json). */
    public boolean purgePlayerStatsFiles(UUID uuid, boolean onlyInactive) {
        // && short-circuits, so the folders are touched only when the kind is enabled and mayPurge
        // allows it.
        return playerStatsEnabled && mayPurge(uuid, onlyInactive) && removeFromWorlds("stats", uuid + ".json");
    }

    /** As purgePlayerDataFiles, for the advancements files (advancements/UUID.json). */
    public boolean purgePlayerAdvancementsFiles(UUID uuid, boolean onlyInactive) {
        return advancementsEnabled && mayPurge(uuid, onlyInactive) && removeFromWorlds("advancements", uuid + ".json");
    }

    /** Never an online player; with onlyInactive, only one who last played before the set days. */
    private boolean mayPurge(UUID uuid, boolean onlyInactive) {
        if (uuid == null)
            return false;
        OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
        if (player.isOnline())
            return false;
        // A lastPlayed of 0 is never treated as inactive. The 24L literals make the product a
        // long, so large day counts do not overflow an int.
        return !onlyInactive || player.getLastPlayed() != 0 && player.getLastPlayed() < System.currentTimeMillis() - inactiveDays * 24L * 60L * 60L * 1000L;
    }

    private static boolean removeFromWorlds(String folder, String fileName) {
        boolean removed = false;
        // Uses the same non-short-circuit | as the data files, so every world is tried.
        for (World one : Bukkit.getWorlds())
            removed = new File(new File(one.getWorldFolder(), folder), fileName).delete() | removed;
        return removed;
    }

    /**
     * Starts a purge in the background unless one runs. Online players are never touched.
     */
    public void initialize() {
        // running is checked and set on the calling thread, so a call made while a scan runs
        // returns without starting another.
        if (running)
            return;
        running = true;
        // The cut-off and world folders are captured before the task starts, so the background
        // task does not call Bukkit.getWorlds.
        long limit = System.currentTimeMillis() - inactiveDays * 24L * 60L * 60L * 1000L;
        List<File> worldFolders = new ArrayList<>();
        for (World one : Bukkit.getWorlds())
            worldFolders.add(one.getWorldFolder());
        CMIScheduler.runTaskAsynchronously(plugin, () -> {
            int removed = 0;
            try {
                for (File folder : worldFolders) {
                    File data = new File(folder, "playerdata");
                    // Only names ending in .dat are listed, so .dat_old backups are not read as
                    // players; a missing folder gives null and is skipped.
                    File[] files = data.listFiles((dir, name) -> name.endsWith(".dat"));
                    if (files == null)
                        continue;
                    for (File one : files) {
                        // running is read before each file, so clearing it stops the scan at the
                        // next file, and the finally block still reports the count.
                        if (!running)
                            return;
                        UUID uuid;
                        try {
                            // Strips the four-character .dat suffix; a name that is not a UUID is
                            // skipped.
                            uuid = UUID.fromString(one.getName().substring(0, one.getName().length() - 4));
                        } catch (IllegalArgumentException e) {
                            continue;
                        }
                        OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
                        // Online players, players with no recorded last play and players who
                        // played after the cut-off keep their files.
                        if (player.isOnline() || player.getLastPlayed() == 0 || player.getLastPlayed() > limit)
                            continue;
                        if (playerDataEnabled) {
                            // Only removed .dat files count toward the reported total; stats and
                            // advancement deletions are not counted.
                            if (one.delete())
                                removed++;
                            new File(data, uuid + ".dat_old").delete();
                        }
                        if (playerStatsEnabled)
                            new File(new File(folder, "stats"), uuid + ".json").delete();
                        if (advancementsEnabled)
                            new File(new File(folder, "advancements"), uuid + ".json").delete();
                    }
                }
            } finally {
                // Cleared in finally, so after a failure or a stop the next initialize can run.
                running = false;
                plugin.consoleMessage("&eRemoved data of &6" + removed + " &einactive players");
            }
        });
    }
}
